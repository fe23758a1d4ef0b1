/*
 * Runs the checkout payment screen: it fills a collapsible recap of basket products, delivery,
 * billing and totals, then loads a remote payment page in a WebView and reacts to the URLs that
 * page reaches. All data comes from the basket manager and account held on the application object,
 * so nothing is passed in through the Intent. The order is serialised by hand into a JSON string,
 * encoded, and appended as the `param` query value of an endpoint chosen by development mode. Each
 * finished page URL is classified as success, loading error or payment failure. Success and
 * failure record the outcome on the basket manager's payment object and hand off to the result
 * screen.
 */
package fr.aldalio.app.controller.panier.paiement.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.MainActivityKT;
import fr.aldalio.app.controller.panier.paiement.helper.PaymentManager;
import fr.aldalio.app.controller.panier.produits.view.CustomTextView;
import fr.aldalio.app.controller.panier.result.ResultOrderActivity;
import fr.aldalio.app.helper.AKTraceHelper;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.helper.BasketUtils;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.OpenLinkingHelper;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.helper.UrlTools;
import fr.aldalio.app.model.Magasin;
import fr.aldalio.app.model.account.Address;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.model.basket.BasketDelivery;
import fr.aldalio.app.model.basket.BasketLoader;
import fr.aldalio.app.model.basket.PointRetraitAcheminement;
import fr.aldalio.app.model.basket.ProductInBasket;

import java.util.HashMap;

/**
 * Lives only for one payment attempt; an application-wide "paying" flag is set in onCreate and
 * cleared on back or when a result screen is opened.
 */
public class PaiementActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {


    /**
     * Containers that receive inflated `row_paiement_item_white` rows; each is filled exactly once
     * from onCreate.
     */
    private LinearLayout ll_produits;
    private LinearLayout ll_facturations;
    private LinearLayout ll_livraisons;
    private BasketDelivery basketDelivery;
    private TextView ll_masquer;
    private LinearLayout ll_recap;
    /**
     * True while the recap is hidden, matching the GONE state set in onCreate; the click listener
     * on ll_masquer flips it.
     */
    private Boolean ismasque = true;
    private BasketManager basketManager;
    private ScrollView scroll;
    /**
     * Base context used for toasts and the dp conversion of the WebView height.
     */
    private Context context;
    /**
     * Loading label that stays visible until the first page of the WebView finishes.
     */
    private TextView label_connexion_serveurs;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        setContentView(R.layout.activity_basket_payment);
        context = getBaseContext();
        setTitle(R.string.payer);
        onCreateBackButton();

        // Account and basket manager come from the application object, so this screen assumes the
        // basket flow has already filled them.
        CompteClient compteClient = ((Aldalio) PaiementActivity.this.getApplication()).compteClientGet();
        basketManager = ((Aldalio) PaiementActivity.this.getApplication()).basketManagerGet();
        basketDelivery = basketManager.basketDeliveryGet();

        // Marks on the application object that the user is paying; onBackPressed and
        // showResultActivity reset it.
        userIsOnTheBasketAndPayingSet(true);

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.ll_webview);

        ll_recap = (LinearLayout) findViewById(R.id.ll_recap);
        // Hidden at start to agree with ismasque = true.
        ll_recap.setVisibility(View.GONE);

        ll_masquer = (TextView) findViewById(R.id.ll_masquer);
        ll_masquer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Showing branch: the recap becomes visible first, and the scroll is posted so it
                // runs after the next layout pass, when ll_masquer.getTop() reflects the position
                // below the newly shown recap.
                if (ismasque) {
                    ll_recap.setVisibility(View.VISIBLE);
                    ismasque = false;
                    ll_masquer.setText(getString(R.string.label_masquer_recapitulatif));

                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing needs to happen once the scroll to the label ends, so all
                            // loader callbacks are empty.
                            scroolToTop(ll_masquer.getTop(), new BasketLoader() {
                                @Override
                                public void onSuccedLoadWithParam(Object... params) {
                                }

                                @Override
                                public void onSuccedLoad() {

                                }

                                @Override
                                public void onFinishedLoad() {

                                }

                                @Override
                                public void onFinishedLoadBasketManger() {

                                }
                            });
                        }
                    });

                } else {

                    // Hiding branch: the view scrolls back to 0 first, and the recap is only
                    // collapsed in onFinishedLoad, which scroolToTop calls from onAnimationEnd, so
                    // the content does not vanish under the running animation.
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            scroolToTop(0, new BasketLoader() {
                                @Override
                                public void onSuccedLoadWithParam(Object... params) {

                                }

                                @Override
                                public void onSuccedLoad() {

                                }

                                @Override
                                public void onFinishedLoad() {
                                    ll_recap.setVisibility(View.GONE);
                                    ismasque = true;
                                    ll_masquer.setText(getString(R.string.label_voir_recapitulatif));
                                }

                                @Override
                                public void onFinishedLoadBasketManger() {

                                }
                            });
                        }
                    });
                }
            }
        });

        ll_produits = (LinearLayout) findViewById(R.id.LLToInsertproduit);
        ll_livraisons = (LinearLayout) findViewById(R.id.LLToInsertlivraison);
        ll_facturations = (LinearLayout) findViewById(R.id.LLToInsertfacturation);

        scroll = (ScrollView) findViewById(R.id.scroll);

        label_connexion_serveurs =  (TextView) findViewById(R.id.label_connexion_serveurs);

        // These read basketManager and basketDelivery, so they must stay after the assignments
        // above; each adds rows or sets texts in the layout inflated by setContentView.
        setProduits();
        setLivraison();
        setFacturation();
        setTotal();

        WebView webview = (WebView) findViewById(R.id.webview);


        // Full display height in pixels, used only to size the WebView container.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;



        // Leaves room for a 50 dp band and keeps 90% of what remains; e.g. a 1920 px screen with
        // getDp returning 150 gives (1920 - 150) * 0.90 = 1593, truncated by the int cast.
        int webViewHeight = (int) (( height - BasketUtils.getDp(context, 50)  ) * 0.90f);

        // The height is applied to the RelativeLayout that wraps the WebView, not to the WebView
        // itself.
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = webViewHeight;
        layout.setLayoutParams(params);

        // Already a JSON literal (a quoted string or bare null), which is why it is spliced in
        // without surrounding quotes.
        String shippingMethode = getShippingMethode();
        String customerEmail = compteClient.getEmail();
        Address addressFacturation = basketManager.invoiceAddressGet();
        // Values are concatenated as-is, so the order id and email are wrapped in quotes while the
        // amount and shipping method are not. For a dematerialised order, shipping_method becomes
        // null and shipping_address becomes {}, because getShippingAddress returns an empty string
        // for that type. The env field and the endpoint below both come from the same
        // development-mode check, so they match.
        String urlToCall = "{\"env\":\"" + (AldalioHelper.isInDevelopmentMode()? "preprod" : "prod") + "\"," +
                "\"order\":{\"id\":\"" + basketManager.orderIDGet() + "\",\"amount\":" + basketManager.basketTotalAmountToPay() + ",\"shipping_method\":" + shippingMethode + "},"+
                "\"orderitems\":{" + getProduitsJson() + "}," +
                "\"customer\":{\"email\":\"" + customerEmail + "\"}," +
                "\"shipping_address\":{" + getShippingAddress() + "}," +
                "\"billing_address\":{" + PaymentManager.buildAddressForAddress(addressFacturation) + "}" +
                "}";
        Log.v("URL_LOAD_PARAM", urlToCall + "");
        // The raw JSON cannot go into a query string directly; UrlHelper encodes it before it is
        // appended as the param value.
        String encodedValueForURL = UrlHelper.with(PaiementActivity.this).formatUrlPaiement(urlToCall);

        String preprodUrl = "https://ws.shop.example/remote/payment_for_testing_purposes/?param=" + encodedValueForURL;
        String prodUrl = "https://ws.shop.example/remote/payment/?param=" + encodedValueForURL;

        String urlToLoad;

        // Picks the test endpoint in development mode and the live one otherwise.
        if (AldalioHelper.isInDevelopmentMode()) {
            urlToLoad = preprodUrl;
        } else {
            urlToLoad = prodUrl;
        }

        webview.loadUrl(urlToLoad);
        Log.v("URL_LOAD", urlToLoad + "");
        WebSettings webSettings = webview.getSettings();
        // The remote payment page is allowed to run JavaScript.
        webSettings.setJavaScriptEnabled(true);

        // Every finished page, intermediate ones included, passes through here; URLs that match
        // none of the three PaymentManager checks are ignored, so the user stays on the payment
        // page.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                Log.v("URL_LOAD_FINISHED", url + "");
                // Hidden on the first finished page; later calls leave it hidden.
                label_connexion_serveurs.setVisibility(View.GONE);

                if (PaymentManager.URLisSuccess(url)) {

                    // Success URLs carry the payment token and the order id created by the server
                    // as query parameters.
                    String payline_token = UrlTools.getParameterFromURL(url, "paylinetoken");
                    String newOrder = UrlTools.getParameterFromURL(url, "cmdid");

                    // An empty cmdid falls back to the basket's current order id, so the payment
                    // object always gets an id.
                    if (newOrder.isEmpty()) {
                        newOrder = String.valueOf(basketManager.orderIDGet());
                    }

                    // Recorded before navigating, because showResultActivity finishes this
                    // activity.
                    basketManager.paylineObjectGet().paymentConfirmedSet(payline_token, newOrder);

                    showResultOrderActivityWithSuccess();
                } else if (PaymentManager.URLisErrorLoading(url)) {
                    // A loading error only shows a toast; the WebView and the screen stay as they
                    // are.
                    Toast.makeText(context, R.string.payment_error_loading, Toast.LENGTH_LONG).show();
                } else if (PaymentManager.URLisErrorPayment(url)) {
                    // On a payment failure, the return code and token go to the payment object,
                    // and the server's message becomes the text passed to the result screen.
                    String return_code = UrlTools.getParameterFromURL(url, "return_code");
                    String payline_token = UrlTools.getParameterFromURL(url, "paylinetoken");
                    String message = UrlTools.getParameterFromURL(url, "message");

                    basketManager.paylineObjectGet().paymentFailed(payline_token, return_code);

                    showResultOrderActivityWithFailure(message);
                }

                super.onPageFinished(view, url);
            }
        });

    }

    /**
     * super finishes the activity; the paying flag is then cleared because no result screen will
     * do it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        userIsOnTheBasketAndPayingSet(false);
    }

    /**
     * Animates the scroll view to x = 0 and y = top together over 600 ms. Only onAnimationEnd is
     * forwarded, to basketLoader.onFinishedLoad; the other loader callbacks are never called from
     * here. On Android, onAnimationEnd also follows a cancel, so the callback still runs if the
     * animation is cancelled.
     */
    private void scroolToTop(int top, final BasketLoader basketLoader) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // ObjectAnimator drives the View's scrollX and scrollY setters by property name.
        ObjectAnimator animationH = ObjectAnimator.ofInt(scroll, "scrollX", 0);
        ObjectAnimator animationV = ObjectAnimator.ofInt(scroll, "scrollY", top);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.setDuration(600);
        animSetXY.playTogether(animationH, animationV);
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                basketLoader.onFinishedLoad();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animSetXY.start();
    }

    /**
     * Returns the JSON fragment for shipping_method: "shops_shops" for both store types,
     * "socolissimo_socolissimo" for the three Colissimo types, "chronopost_chronopost" for
     * chronopost, and the bare literal null for demat and for any type not listed.
     */
    private String getShippingMethode() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        String shippingMethode = "null";
        switch (basketDelivery.currentLivraisonTypeGet()) {
            case demat:
                shippingMethode = "null";
                break;
            case magasinLivraison:
            case magasinStock:
                shippingMethode = "\"shops_shops\"";
                break;
            case colissimoMesAdresses:
            case colissimoCommercant:
            case colissimoBureauDePoste:
                shippingMethode = "\"socolissimo_socolissimo\"";
                break;
            case chronopost:
                shippingMethode = "\"chronopost_chronopost\"";
                break;
        }

        return shippingMethode;
    }

    /**
     * Builds the inner part of the orderitems object, one "ref":"quantity;lineTotal" entry per
     * product with a positive quantity. Products with zero quantity are left out of the payload,
     * even though setProduits still shows them. For example, ref A12 with quantity 2 and unit
     * price 9.5 adds the key A12 with the value 2, a semicolon, then the line total 19 in Java's
     * default number formatting.
     */
    private String getProduitsJson() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < basketManager.productsGet().size(); i++) {
            ProductInBasket productInBasket = basketManager.productsGet().get(i);

            if (productInBasket.getQuantite() > 0) {
                stringBuilder.append("\"").append(productInBasket.getRef()).append("\":" + "\"").append(productInBasket.getQuantite()).append(";").append(productInBasket.getQuantite() * productInBasket.priceDisplayForUnitGet()).append("\",");
            }
        }

        // Drops the comma that follows the last entry.
        stringBuilder.setLength(stringBuilder.length() - 1);

        return stringBuilder.toString();
    }

    /**
     * Returns the inner fields of the shipping_address object for the current delivery type. Store
     * types use the chosen store, saved-address and chronopost types use an Address, and the two
     * pickup types use a pickup point. demat and unlisted types yield "", which becomes {}.
     */
    private String getShippingAddress() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        String shippingAdress = "";
        switch (basketDelivery.currentLivraisonTypeGet()) {
            case demat:
                shippingAdress = "";
                break;
            case magasinLivraison:
            case magasinStock:
                shippingAdress = PaymentManager.buildAddressForMagasin(basketDelivery.modeMagasinGetMagasin());
                break;
            case colissimoMesAdresses:
                shippingAdress = PaymentManager.buildAddressForAddress(basketDelivery.modePosteColissimoMesAdressesAddressGet());
                break;
            case colissimoCommercant:
                shippingAdress = PaymentManager.buildAddressForPointRetrait(basketDelivery.modePosteColissimoCommercantPointRetraitGet());
                break;
            case colissimoBureauDePoste:
                shippingAdress = PaymentManager.buildAddressForPointRetrait(basketDelivery.modePosteColissimoBureauDePostePointRetraitGet());
                break;
            case chronopost:
                shippingAdress = PaymentManager.buildAddressForAddress(basketDelivery.modePosteChronopostAddressGet());
                break;
        }

        return shippingAdress;
    }


    /**
     * Adds one row per basket product showing title, platform, unit price, the quantity only when
     * above 1, and a guarantee line. The font is loaded from assets once per call and applied to
     * every title.
     */
    private void setProduits() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LayoutInflater inflater = getLayoutInflater();
        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/FjallaOne-Regular.otf");


        for (ProductInBasket productInBasket : basketManager.productsGet()) {

            // attachToRoot is false so the row gets the parent's layout params and is then added
            // explicitly.
            View view = inflater.inflate(R.layout.row_paiement_item_white, ll_produits, false);
            ll_produits.addView(view);

            CustomTextView text1 = ((CustomTextView) view.findViewById(R.id.text1));
            TextView text2 = ((TextView) view.findViewById(R.id.text2));
            TextView text3 = ((TextView) view.findViewById(R.id.text3));
            CustomTextView option1 = ((CustomTextView) view.findViewById(R.id.option1));
            CustomTextView option2 = ((CustomTextView) view.findViewById(R.id.option2));
            CustomTextView option3 = ((CustomTextView) view.findViewById(R.id.option3));

            text1.setText(productInBasket.titleGet());
            text1.setTypeface(font);
            text2.setText(productInBasket.platformGet());

            option1.setText(PriceHelper.formatPriceForFrance(productInBasket.priceDisplayForUnitGet()));

            if (productInBasket.getQuantite() > 1) {
                option2.setText(getString(R.string.quantite_label) + productInBasket.getQuantite());
            } else {
                // INVISIBLE keeps the quantity view's space in the row, unlike GONE.
                option2.setVisibility(View.INVISIBLE);
            }

            // Because && binds tighter than ||, the guarantee line shows when the extension
            // guarantee has a non-empty ref and is selected, or when the game guarantee has a
            // non-empty ref and is selected.
            if (!productInBasket.getGarantieExtensionDeGarantie().getRef().equals("") && productInBasket.getGarantieExtensionDeGarantie().isSelectedByUserGet() || !productInBasket.getGarantieJeuIndestructible().getRef().equals("") && productInBasket.getGarantieJeuIndestructible().isSelectedByUserGet()) {

                // The second check overwrites the first, so a non-zero game-guarantee amount
                // decides the label. The price below uses the extension amount whenever that
                // guarantee is selected and its amount is non-zero.
                if (productInBasket.getGarantieExtensionDeGarantie().getAmount() != 0.0) {
                    text3.setText(R.string.label_garantie_console);
                }
                if (productInBasket.getGarantieJeuIndestructible().getAmount() != 0.0) {
                    text3.setText(R.string.label_garantie_jeux);
                }

                if (productInBasket.getGarantieExtensionDeGarantie().isSelectedByUserGet() && productInBasket.getGarantieExtensionDeGarantie().getAmount() != 0.0) {
                    option3.setText(PriceHelper.formatPriceForFrance(productInBasket.getGarantieExtensionDeGarantie().getAmount()));
                } else {
                    option3.setText(PriceHelper.formatPriceForFrance(productInBasket.getGarantieJeuIndestructible().getAmount()));
                }

                // Guarantee label and price are shown only in this branch; the else branch removes
                // both from the layout.
                text3.setVisibility(View.VISIBLE);
                option3.setVisibility(View.VISIBLE);
            } else {
                text3.setVisibility(View.GONE);
                option3.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Adds a single billing row in which only text2 is used. The text is built from the parts that
     * are not null: "Nom Prenom" plus a newline (only if both are set), the street plus " \n",
     * then the postcode, then the city padded with spaces. For example, a null postcode and city
     * Lyon end the text with " Lyon ". When there is no invoice address, the row stays with its
     * default text2.
     */
    private void setFacturation() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LayoutInflater inflater = getLayoutInflater();
        Address address = basketManager.invoiceAddressGet();

        View view = inflater.inflate(R.layout.row_paiement_item_white, ll_facturations, false);
        ll_facturations.addView(view);

        CustomTextView text1 = ((CustomTextView) view.findViewById(R.id.text1));
        TextView text2 = ((TextView) view.findViewById(R.id.text2));
        TextView text3 = ((TextView) view.findViewById(R.id.text3));
        CustomTextView option1 = ((CustomTextView) view.findViewById(R.id.option1));
        CustomTextView option2 = ((CustomTextView) view.findViewById(R.id.option2));
        CustomTextView option3 = ((CustomTextView) view.findViewById(R.id.option3));

        text1.setVisibility(View.GONE);
        option1.setVisibility(View.GONE);
        option2.setVisibility(View.GONE);
        text3.setVisibility(View.GONE);
        option3.setVisibility(View.GONE);

        if (address != null) {

            String textRecap = "";

            if (address.getNom() != null && address.getPrenom() != null) {
                textRecap += address.getNom() + " " + address.getPrenom() + "\n";
            }

            if (address.getAdressePostale() != null) {
                textRecap += address.getAdressePostale() + " \n";
            }

            if (address.getCodePostal() != null) {
                textRecap += address.getCodePostal();
            }

            if (address.getVille() != null) {
                textRecap += " " + address.getVille() + " ";
            }

            text2.setText(textRecap);


        }

    }

    /**
     * Builds the delivery row and, when gift wrapping is selected, a second row for it. Titles use
     * a bold size computed from 4.5 dp. Because that value is first converted to pixels and
     * setTextSize(float) then reads it as sp, a density of 3 gives 13.5 sp.
     */
    private void setLivraison() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LinearLayout ll_livraison = (LinearLayout) findViewById(R.id.ll_livraison);

        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.row_paiement_item_white, ll_livraisons, false);
        ll_livraisons.addView(view);

        CustomTextView text1 = ((CustomTextView) view.findViewById(R.id.text1));
        TextView text2 = ((TextView) view.findViewById(R.id.text2));
        TextView text3 = ((TextView) view.findViewById(R.id.text3));
        CustomTextView option1 = ((CustomTextView) view.findViewById(R.id.option1));
        CustomTextView option2 = ((CustomTextView) view.findViewById(R.id.option2));
        CustomTextView option3 = ((CustomTextView) view.findViewById(R.id.option3));

        float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.5f, getResources().getDisplayMetrics());

        text1.setTextSize(pixel);
        text1.setTypeface(null, Typeface.BOLD);

        // The delivery section container is made visible here; the rows themselves go into
        // ll_livraisons.
        ll_livraison.setVisibility(View.VISIBLE);

        // Row title is the selected delivery mode's title; the recap text below depends on the
        // delivery type.
        text1.setText(basketDelivery.currentLivraisonModeGet().titleGet());
        String textRecap = "";

        switch (basketDelivery.currentLivraisonTypeGet()) {
            case demat:
                textRecap = "Livraison par email";
                break;
            case magasinLivraison:
            case magasinStock:
                Magasin magasin = basketDelivery.modeMagasinGetMagasin();
                // If a store type has no store selected, the user sees a toast, and a trace
                // carrying the basket's server parameters is sent. textRecap then stays empty.
                if (magasin != null) {
                    textRecap = recapBuildStringForMag(magasin);
                } else {
                    Toast.makeText(context
                            , "Une erreur est survenue, votre livraison doit s'effectuer dans un magasin mais aucun magasin n'a été choisi. " +
                                    "Nous avons pris en compte cette erreur et allons la corriger sans délai"
                            , Toast.LENGTH_LONG
                    ).show();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("paramsForServer", basketManager.getBasketParamsForServer());
                    AKTraceHelper.Companion.sendTraceToServer("paymentShopOnlyButEmpty", params);
                }
                break;
            case colissimoMesAdresses:
                Address address = basketDelivery.modePosteColissimoMesAdressesAddressGet();
                textRecap = recapBuildStringForAddress(address);
                break;
            case colissimoCommercant:
                PointRetraitAcheminement pointRetraitAcheminement = basketDelivery.modePosteColissimoCommercantPointRetraitGet();
                textRecap = recapBuildStringForPointRetrait(pointRetraitAcheminement);
                break;
            case colissimoBureauDePoste:
                PointRetraitAcheminement pointRetraitAcheminement2 = basketDelivery.modePosteColissimoBureauDePostePointRetraitGet();
                textRecap = recapBuildStringForPointRetrait(pointRetraitAcheminement2);
                break;
            case chronopost:
                Address chronopost = basketDelivery.modePosteChronopostAddressGet();
                textRecap = recapBuildStringForAddress(chronopost);
                break;

        }

        text2.setText(textRecap);
        // The delivery mode price is a numeric object, converted with doubleValue() for
        // formatting.
        option1.setText(PriceHelper.formatPriceForFrance(basketDelivery.currentLivraisonModeGet().priceGet().doubleValue()));

        text3.setVisibility(View.GONE);
        option2.setVisibility(View.GONE);
        option3.setVisibility(View.GONE);


        // The gift wrap row shows only its title and price; all other views in that row are
        // hidden.
        if (basketDelivery.getEmballageCadeauIsSelectedByUser()) {

            LayoutInflater inflater2 = getLayoutInflater();
            View view2 = inflater2.inflate(R.layout.row_paiement_item_white, ll_livraisons, false);
            ll_livraisons.addView(view2);

            CustomTextView text1_2 = ((CustomTextView) view2.findViewById(R.id.text1));
            TextView text2_2 = ((TextView) view2.findViewById(R.id.text2));
            TextView text3_2 = ((TextView) view2.findViewById(R.id.text3));
            CustomTextView option1_2 = ((CustomTextView) view2.findViewById(R.id.option1));
            CustomTextView option2_2 = ((CustomTextView) view2.findViewById(R.id.option2));
            CustomTextView option3_2 = ((CustomTextView) view2.findViewById(R.id.option3));

            float pixel2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.5f, getResources().getDisplayMetrics());

            text1_2.setTextSize(pixel2);
            text1_2.setTypeface(null, Typeface.BOLD);

            text1_2.setText(getString(R.string.panier_emballageCadeau));
            option1_2.setText(PriceHelper.formatPriceForFrance(basketDelivery.getPrixEmballageCadeau()));
            text2_2.setVisibility(View.GONE);
            text3_2.setVisibility(View.GONE);
            option2_2.setVisibility(View.GONE);
            option3_2.setVisibility(View.GONE);
        }

    }

    /**
     * Delegates formatting to the address's own delivery display method.
     */
    private String recapBuildStringForAddress(Address address) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        String result = "";

        result = address.toStringForBasketDisplayOnDelivery();

        return result;
    }

    /**
     * Three lines: store name, first address line, then postcode and city separated by a space.
     */
    private String recapBuildStringForMag(Magasin magasin) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        return magasin.getNom() + "\n" +
                magasin.getAdresse1() + "\n" +
                magasin.getCodePostal() + " " + magasin.getVille();
    }

    /**
     * Name, newline, first address line, then " - " plus the second line only when it is not null,
     * newline, postcode and locality. For example, second line "Bat B" gives "Relais\n1 rue X -
     * Bat B\n75001 Paris".
     */
    private String recapBuildStringForPointRetrait(PointRetraitAcheminement pointRetraitAcheminement) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        String result = pointRetraitAcheminement.getNom() + "\n" + pointRetraitAcheminement.getAdresse1();
        if (pointRetraitAcheminement.getAdresse2() != null) {
            result += " - " + pointRetraitAcheminement.getAdresse2();
        }
        result += "\n" + pointRetraitAcheminement.getCodePostal() + " " + pointRetraitAcheminement.getLocalite();

        return result;
    }

    /**
     * Fills the totals block. The advantage code row appears for any non-zero amount and is shown
     * without a sign. The voucher and gift card rows appear only for positive amounts, with a
     * leading "-". A hidden row hides both its label and its value. The total uses
     * basketTotalAmountToPay, the same value sent as the order amount in the payment JSON.
     */
    private void setTotal() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        CustomTextView sum_produit = (CustomTextView) findViewById(R.id.sum_produit);
        TextView label_code_cc = (TextView) findViewById(R.id.cartecadeau);
        CustomTextView sum_code_cc = (CustomTextView) findViewById(R.id.sum_cartecadeau);
        CustomTextView sum_livraison = (CustomTextView) findViewById(R.id.sum_livraison);
        CustomTextView sum_code_avantage = (CustomTextView) findViewById(R.id.sum_code_avantage);
        CustomTextView sum_bonachat = (CustomTextView) findViewById(R.id.sum_bonachat);
        CustomTextView sum_total = (CustomTextView) findViewById(R.id.sum_total);
        TextView label_code_avantage = (TextView) findViewById(R.id.code_avantage);
        TextView label_bon_achat = (TextView) findViewById(R.id.bon_achat);

        sum_produit.setText(PriceHelper.formatPriceForFrance(basketManager.getTotalAmountOfProducts()));

        sum_livraison.setText(PriceHelper.formatPriceForFrance(basketDelivery.getFraisDeLivraison()));

        double totalAmmountCodeAvantage = basketManager.codeAvantageGetTotalAmount();

        if (totalAmmountCodeAvantage != 0.0) {
            sum_code_avantage.setText(PriceHelper.formatPriceForFrance(totalAmmountCodeAvantage));
        } else {
            sum_code_avantage.setVisibility(View.GONE);
            label_code_avantage.setVisibility(View.GONE);

        }

        double totalAmmountBonAchat = basketManager.bonsGetTotalAmount();
        if (totalAmmountBonAchat > 0.0) {
            sum_bonachat.setText("-" + PriceHelper.formatPriceForFrance(totalAmmountBonAchat));
            sum_bonachat.setVisibility(View.VISIBLE);
        } else {
            sum_bonachat.setVisibility(View.GONE);
            label_bon_achat.setVisibility(View.GONE);
        }

        double totalAmmountCarteCadeau = basketManager.getCarteCadeauAmountToUse();
        if (totalAmmountCarteCadeau > 0.0) {
            sum_code_cc.setText("-" + PriceHelper.formatPriceForFrance(totalAmmountCarteCadeau));
        } else {
            label_code_cc.setVisibility(View.GONE);
            sum_code_cc.setVisibility(View.GONE);
        }

        sum_total.setText(PriceHelper.formatPriceForFrance(basketManager.basketTotalAmountToPay()));

    }

    /**
     * Success passes the fixed marker string through the same extra that carries the server
     * message on failure.
     */
    private void showResultOrderActivityWithSuccess() {
        showResultActivity("BasketResultOrderSuccess");
    }

    private void showResultOrderActivityWithFailure(String message) {
        showResultActivity(message);
    }

    /**
     * The main activity is started first with FLAG_ACTIVITY_CLEAR_TOP, which removes the
     * activities above it in its task when it is already running. The result screen is then
     * started on top of it, and this activity finishes. After that, the checkout event is sent and
     * the paying flag is cleared.
     */
    private void showResultActivity(String message) {

        Intent intent = new Intent(this, MainActivityKT.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        Intent resulOrder = new Intent(this, ResultOrderActivity.class);
        resulOrder.putExtra("BasketResultOrderExtraMessage", message);
        startActivity(resulOrder);

        finish();

        OpenLinkingHelper.Companion.sendCheckout(getApplicationContext(), basketManager, 3);
        userIsOnTheBasketAndPayingSet(false);
    }

    /**
     * The flag is stored on the application object, so it outlives this activity and other screens
     * can read it.
     */
    private void userIsOnTheBasketAndPayingSet(boolean isIt) {
        ((Aldalio) PaiementActivity.this.getApplication()).userIsOnTheBasketAndPayingSet(isIt);
    }

}
