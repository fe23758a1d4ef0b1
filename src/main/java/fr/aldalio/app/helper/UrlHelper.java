/*
 * Each request uses a fresh instance from with(). withProgressDialog may show a dialog, and then
 * one call method builds RequestParams and goes through get or post, url and AldalioClient.
 * Replies come back through handler, which closes the instance's dialog in onFinish before telling
 * the listener. One instance holds one dialog, and the first of its requests to finish dismisses
 * it. The methods that take a ready-made string fragment skip RequestParams and append that
 * fragment to the service name.
 */
package fr.aldalio.app.helper;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import fr.aldalio.app.Aldalio;
import fr.aldalio.app.AldalioDatas;
import fr.aldalio.app.helper.json.JSONBasket;
import fr.aldalio.app.model.Magasin;
import fr.aldalio.app.model.account.AchatClient;
import fr.aldalio.app.model.account.CarteCadeau;
import fr.aldalio.app.model.account.Commande;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.model.basket.BasketPaylineObject;
import fr.aldalio.app.model.product.DLC;
import fr.aldalio.app.model.product.Produit;
import fr.aldalio.app.model.product.Reservation;

/**
 * Every call to the web service. The URL is AldalioDatas.URL_WS + the call name, finished by
 * AldalioHelper.formatUrl (device and user identity); the call's own values travel as request
 * parameters. The listener is called on the caller's thread: onSuccess or onFailure, then onFinish.
 */
public class UrlHelper {

    /**
     * onSuccess gets the body as text, or "" when there is none, and onFailure gets the error.
     * onFinish follows either one. The listener may be null in every call.
     */
    public interface UrlHelperListener {
        void onSuccess(String response);

        void onFailure(Throwable error);

        void onFinish();
    }

    /**
     * Used only to host the progress dialog, and null when built with with().
     */
    private Context context;
    private ProgressDialog progressDialog;

    private UrlHelper(Context context) {
        this.context = context;
    }

    public static UrlHelper with(Context context) {
        return new UrlHelper(context);
    }

    public static UrlHelper with() {
        return new UrlHelper(null);
    }

    public UrlHelper withProgressDialog() {
        return withProgressDialog(null, "Chargement…");
    }

    public UrlHelper withProgressDialog(String title, String message) {
        // Only a live Activity can host the dialog. With another context, null, or a finishing
        // activity the dialog is skipped and the request still runs.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog = ProgressDialog.show(context, title, message != null ? message : "Chargement…", true);
        }
        return this;
    }

    // The catalogue query string travels encrypted in "q": MCrypt's Base64, URL-encoded (its "+"
    // gives the "%2B" that AldalioClient.get sends unencoded).
    public static String encryptCatalogue(String url) {
        // "a/b?x=1&y=2" becomes "a/b?q=" followed by the encrypted "x=1&y=2". A URL with no '?',
        // or one whose encryption fails, is returned unchanged.
        int i = url.indexOf('?');
        if (i < 0) return url;
        String crypted = crypt(url.substring(i + 1));
        return crypted == null ? url : url.substring(0, i + 1) + "q=" + crypted;
    }

    // Value of the payment page's "param": the payment JSON, encrypted like the catalogue query.
    public String formatUrlPaiement(String json) {
        // Returns null when encryption fails.
        return crypt(json);
    }

    private static String crypt(String text) {
        try {
            // URLEncoder escapes the Base64 characters '+', '/' and '='.
            return URLEncoder.encode(new MCrypt(AldalioDatas.CRYPT_KEY).encrypt(text), "UTF-8");
        } catch (Exception e) {
            Log.e("UrlHelper", "crypt " + e.getMessage());
            return null;
        }
    }

    // ---- start-up

    public void bonjour(Location location, UrlHelperListener listener) {
        // Without a location only the identity from formatUrl is sent.
        RequestParams params = new RequestParams();
        if (location != null) {
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("lng", String.valueOf(location.getLongitude()));
        }
        get("bonjour", params, listener);
    }

    public void getMagasins(UrlHelperListener listener) {
        get("getMagasins", new RequestParams(), listener);
    }

    public void getChoixCatalogue(UrlHelperListener listener) {
        get("getChoixCatalogue", new RequestParams(), listener);
    }

    public void getActualites(UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        Context app = Aldalio.getContext();
        // Preferences are added only when the application context is the Aldalio application.
        if (app != null && app.getApplicationContext() instanceof Aldalio) {
            addQuery(params, AldalioHelper.getPrefParams((Aldalio) app.getApplicationContext(), app));
        }
        get("getActualites", params, listener);
    }

    // ---- account

    public void getInfos(String megacarte, String nom, String dob, String cp, String email, String password, String fb, UrlHelperListener listener) {
        // Only non-null values are sent; the overloads fill the other login mode's slots with
        // null. With post the values go in the request body, not the URL.
        RequestParams params = new RequestParams();
        putIf(params, "megacarte", megacarte);
        putIf(params, "nom", nom);
        putIf(params, "dob", dob);
        putIf(params, "cp", cp);
        putIf(params, "email", email);
        putIf(params, "password", password);
        putIf(params, "fb", fb);
        post("getInfos", params, listener);
    }

    public void getInfos(String megacarte, String nom, String dob, String cp, UrlHelperListener listener) {
        getInfos(megacarte, nom, dob, cp, null, null, null, listener);
    }

    public void getInfos(String email, String password, UrlHelperListener listener) {
        getInfos(null, null, null, null, email, password, null, listener);
    }

    public void getInfosCompte(UrlHelperListener listener) {
        get("getInfosCompte", new RequestParams(), listener);
    }

    public void disconnect(String megacarte, String email, UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        putIf(params, "megacarte", megacarte);
        putIf(params, "email", email);
        get("disconnect", params, listener);
    }

    public void disconnect(CompteClient compte, UrlHelperListener listener) {
        // A null account sends neither key.
        disconnect(compte != null ? compte.getMegacarte() : null, compte != null ? compte.getEmail() : null, listener);
    }

    public void setUsersPref(String mag, String genres, String consoles, UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        params.put("mag", mag);
        params.put("genres", genres);
        // The consoles value travels under the key "machines".
        params.put("machines", consoles);
        get("setUsersPref", params, listener);
    }

    public void setInfosCompte(String dob, String email, String tel, UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        params.put("dob", dob);
        // The email travels under the key "new_email".
        params.put("new_email", email);
        params.put("tel", tel);
        get("setInfosCompte", params, listener);
    }

    public void setInfosCompteDemat(String megacarte, UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        putIf(params, "megacarte", megacarte);
        get("setInfosCompteDemat", params, listener);
    }

    public void setInfosCompteNewsLetters(List<String> newsletters, UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        // Joined with commas, so ["a", "b"] gives "a,b" and an empty list gives "".
        params.put("newsletters", TextUtils.join(",", newsletters));
        get("setInfosCompteNewsLetters", params, listener);
    }

    // params is a ready-made query fragment: "&action=...&address={json}[&email=...]".
    public void setUsersAdresse(String params, UrlHelperListener listener) {
        // The fragment is appended straight to the service name, so it must already be
        // URL-encoded.
        AldalioClient.get(url("setUsersAdresse" + params), handler(listener));
    }

    // The address JSON goes as a parameter of its own, so it is URL-encoded like the others.
    public void setUsersAdresse(String action, String address, String email, UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        params.put("action", action);
        params.put("address", address);
        putIf(params, "email", email);
        get("setUsersAdresse", params, listener);
    }

    // ---- products

    public void getCatalogueForAchats(List<AchatClient> achats, UrlHelperListener listener) {
        List<String> refs = new ArrayList<>();
        // One ref per purchase, in list order, with duplicates kept.
        for (AchatClient a : achats) refs.add(a.getRef());
        getProducts(refs, null, listener);
    }

    public void getCatalogueForProduits(List<Produit> produits, String maglist, UrlHelperListener listener) {
        List<String> refs = new ArrayList<>();
        for (Produit p : produits) refs.add(p.getRef());
        getProducts(refs, maglist, listener);
    }

    public void getCatalogueForResas(List<Reservation> resas, UrlHelperListener listener) {
        List<String> refs = new ArrayList<>();
        for (Reservation r : resas) refs.add(r.getRef());
        getProducts(refs, null, listener);
    }

    public void getCatalogueForCommandes(List<Commande> commandes, UrlHelperListener listener) {
        List<String> refs = new ArrayList<>();
        for (Commande c : commandes) {
            // The refs of every line of every order, flattened in order.
            for (Commande.CommandeDetail d : c.getDetail()) refs.add(d.getRef());
        }
        getProducts(refs, null, listener);
    }

    public void getContentForDLC(List<DLC> dlcs, UrlHelperListener listener) {
        List<String> refs = new ArrayList<>();
        for (DLC d : dlcs) refs.add(d.getRef());
        getProducts(refs, null, listener);
    }

    /**
     * Every catalogue lookup ends here: the refs are joined with commas, and maglist is sent only
     * when given. Post keeps a long ref list out of the URL.
     */
    private void getProducts(List<String> refs, String maglist, UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        params.put("refs", TextUtils.join(",", refs));
        putIf(params, JSONBasket.maglist, maglist);
        post("getProduits", params, listener);
    }

    public void getProductByRef(String ref, Application app, UrlHelperListener listener) {
        // getProductByRef and getProductByCB call the same service, differing only in the "ref" or
        // "cb" key.
        RequestParams params = productParams(app);
        params.put("ref", ref);
        get("getProduct", params, listener);
    }

    public void getProductByCB(String barcode, Application app, UrlHelperListener listener) {
        RequestParams params = productParams(app);
        params.put("cb", barcode);
        get("getProduct", params, listener);
    }

    // The user's preferences, and the shops near him for the stock shown on the product page.
    private RequestParams productParams(Application app) {
        RequestParams params = new RequestParams();
        // With an app that is not Aldalio, or null, only the ref or barcode is sent.
        if (app instanceof Aldalio) {
            addQuery(params, AldalioHelper.getPrefParams((Aldalio) app, app));
            putIf(params, JSONBasket.maglist, AldalioHelper.getMagListByLocation("produit_stocks", AldalioHelper.getUserLocation(), app));
        }
        return params;
    }

    public void getStocks(String ref, List<Magasin> magasins, UrlHelperListener listener) {
        List<String> ids = new ArrayList<>();
        // Shop ids joined with commas, so shops "12" and "34" give "12,34".
        for (Magasin m : magasins) ids.add(m.getId());
        RequestParams params = new RequestParams();
        params.put("ref", ref);
        params.put(JSONBasket.maglist, TextUtils.join(",", ids));
        get("getStocks", params, listener);
    }

    public void reserver(Produit produit, Magasin magasin, String mode, String value, UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        params.put("ref", produit.getRef());
        params.put("mag", magasin.getId());
        params.put("mode", mode);
        params.put("value", value);
        get("reserver", params, listener);
    }

    public void annulerReservation(String qrcode, UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        params.put("qrcode", qrcode);
        get("annulerReservation", params, listener);
    }

    // ---- gift cards

    public void getCarteCadeau(String code, UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        params.put(JSONBasket.codeCarte, code);
        get("getCarteCadeau", params, listener);
    }

    public void getCarteCadeauForBasket(CarteCadeau carte, UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        // Same service as getCarteCadeau, with the CVV added.
        params.put(JSONBasket.codeCarte, carte.getCode());
        params.put("cvv", carte.getCVV());
        get("getCarteCadeau", params, listener);
    }

    // ---- basket

    public void syncPanier(String params, UrlHelperListener listener) {
        // Like the string form of setUsersAdresse, params is appended unencoded to the service
        // name.
        AldalioClient.get(url("syncPanier" + params), handler(listener));
    }

    public void ajoutPanier(String basketJson, UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        params.put("panier", basketJson);
        post("ajoutPanier", params, listener);
    }

    public void orderConfirmedAndGetOrderID(String basketJson, UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        params.put("panier", basketJson);
        // Same service as ajoutPanier, with JSONBasket.orderIDParameter appended to the URL after
        // '&'.
        AldalioClient.post(url("ajoutPanier&" + JSONBasket.orderIDParameter), params, handler(listener));
    }

    public void basketSendConfirmation(String orderId, BasketPaylineObject payline, UrlHelperListener listener) {
        RequestParams params = new RequestParams();
        params.put("cmdid", orderId);
        params.put("payline", payline.toJSONForConfirmation());
        params.put("status", payline.paymentStatusForConfirmation());
        post("basketSendConfirmation", params, listener);
    }

    // ---- transport

    private static void putIf(RequestParams params, String key, String value) {
        // A null value leaves the key out instead of sending it empty.
        if (value != null) params.put(key, value);
    }

    // Adds each "k=v" of a "&k=v&..." fragment, the values taken as written.
    private static void addQuery(RequestParams params, String query) {
        // "&mag=12&genres=a,b" splits into "", "mag=12" and "genres=a,b". Pieces with no '=' or
        // with '=' first are skipped, and values are not decoded.
        if (query == null) return;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) params.put(pair.substring(0, i), pair.substring(i + 1));
        }
    }

    private String url(String service) {
        // Every request, including those built from a raw string, passes through here to get the
        // identity part.
        return AldalioHelper.formatUrl(AldalioDatas.URL_WS + service);
    }

    private void get(String service, RequestParams params, UrlHelperListener listener) {
        AldalioClient.get(url(service), params, handler(listener));
    }

    private void post(String service, RequestParams params, UrlHelperListener listener) {
        AldalioClient.post(url(service), params, handler(listener));
    }

    /**
     * The handler captures the listener and this instance's progressDialog field.
     */
    private AsyncHttpResponseHandler handler(final UrlHelperListener listener) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // new String(byte[]) decodes with the platform default charset.
                if (listener != null) listener.onSuccess(responseBody == null ? "" : new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (listener != null) listener.onFailure(error);
            }

            @Override
            public void onFinish() {
                // Dismissing a dialog after its activity's window is gone can throw. The error is
                // logged so that the listener still gets onFinish.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        Log.e("UrlHelper", "dismiss " + e.getMessage());
                    }
                }
                if (listener != null) listener.onFinish();
            }
        };
    }
}
