/*
 * Lists the reservations of the account held by the application and opens a reservation's QR code
 * when its row is tapped. Reservations with no deposit that are not yet bought can be cancelled.
 * On each resume the screen reads the reservations, sets an adapter and fetches catalogue data to
 * build one Produit per reservation. Rows are filled only when produits and resas have the same
 * size, and they are paired by position. A cancellation asks the server, reloads the whole account
 * and fetches products again, or leaves when no reservation remains. The search helpers add an
 * overlay that sends queries of three or more characters to the catalogue search screen.
 */
package fr.aldalio.app.controller.compte.reservations;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.AldalioDatas;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.catalogue.CatalogueSearchResultActivity;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.model.product.Produit;
import fr.aldalio.app.model.product.Reservation;
import fr.aldalio.app.view.QRCodeActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationsActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements AdapterView.OnItemClickListener {

    /**
     * Reservations of the current account. They are reassigned on every resume and after a
     * cancellation reloads the account, and they set both the row count and what a click position
     * points to.
     */
    private List<Reservation> resas;
    /**
     * Products built from the catalogue response. Index i must belong to reservation i, so the
     * list is only read when its size equals the size of resas.
     */
    private List<Produit> produits;

    private ListView lv;

    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compte_reservations);

        setTitle("Mes réservations");
        onCreateBackButton();
        lv = (ListView) findViewById(R.id.lv_compte_reservations);
        // Row taps go to onItemClick, which maps the position straight into resas.
        lv.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume, so the list follows whatever account the application holds
        // at that moment.
        resas = ((Aldalio) getApplication()).compteClientGet().getReservations();

        // With at least one reservation, the adapter is set at once and rows stay blank until
        // products arrive; an empty list closes the screen.
        if(resas.size() > 0) {
            lv.setAdapter(new ReservationsAdapter());
            // Must exist before getResaDetails runs, because its callback appends here and the
            // adapter checks its size.
            produits = new LinkedList<Produit>();
            getResaDetails();
        }
        else {
            finish();
        }
    }

    /**
     * Sends a cancel request for the reservation with this QR code. A passing check of the "error"
     * object counts as success and reloads the account; otherwise the server's message is shown.
     * JSON errors are only printed, and failure and finish do nothing.
     */
    private void cancelResa(String qrcode) {
        UrlHelper.with(this).withProgressDialog("Réservations", null).annulerReservation(qrcode, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    if (AldalioHelper.isJsonValid(json.getJSONObject("error"))) {
                        updateCompteClient();
                    }
                    else { //erreur
                        AlertDialog b = new AlertDialog.Builder(ReservationsActivity.this).create();
                        b.setTitle(R.string.compte_resa_cancel_title);
                        b.setMessage(json.getJSONObject("error").getString("message"));
                        // The OK button only dismisses the dialog.
                        b.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        b.show();
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Makes one request for the catalogue data of all reservations. Each reservation's ref is
     * looked up in the "produits" array and built with the shared editeurs, plateformes and DLC
     * link arrays. A ref with no match is skipped, so produits can end up shorter than resas.
     */
    private void getResaDetails(){
        UrlHelper.with(this).withProgressDialog("Réservations", null).getCatalogueForResas(resas, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);

                    if (AldalioHelper.isJsonValid(json.getJSONObject("error"))) {
                        final JSONArray editeurs = json.getJSONArray("editeurs");
                        final JSONArray plateformes = json.getJSONArray("plateformes");
                        final JSONArray linksDlc = json.getJSONArray("linksDLC");
                        JSONArray prod = json.getJSONArray("produits");

                        Produit vProduit;
                        JSONObject vProduitJSON;

                        // Runs in reservation order, so each matched product is appended at its
                        // reservation's relative position.
                        for (Reservation cmd : resas) {
                            vProduitJSON = AldalioHelper.getProduitJSON(cmd.getRef(), prod);

                            if (vProduitJSON != null) {
                                vProduit = new Produit(vProduitJSON, editeurs, plateformes, linksDlc);
                                produits.add(vProduit);
                            }
                        }
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e) {

            }

            @Override
            public void onFinish() {
                // The list is refreshed only when every reservation got a product. For example,
                // with 3 reservations and 2 matched products nothing is refreshed, and getView's
                // own size check keeps the rows blank.
                if(produits.size() == resas.size()){
                    // Lines produits up with resas by ref, so row i shows the product of
                    // reservation i.
                    orderProduits();
                    ((ReservationsAdapter) lv.getAdapter()).notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Flips the search bar and its mask between visible and invisible, and toggles the soft
     * keyboard with them.
     */
    private void handleSearchViewVisibility() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        FrameLayout support = (FrameLayout) findViewById(R.id.support);
        View searchView = support.findViewById(R.id.search_view);

        // The mask's new state is computed from the search view before the next line changes it,
        // so both views end with the same visibility. Swapping the two lines would leave them out
        // of step.
        support.findViewById(R.id.search_mask).setVisibility(searchView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        searchView.setVisibility(searchView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);

        mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Inflates the search bar and a mask into the support frame, wires their listeners, then
     * focuses the field and toggles the keyboard.
     */
    private void addSearchView() {
        final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        FrameLayout support = (FrameLayout) findViewById(R.id.support);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View viewSearch = inflater.inflate(R.layout.view_search, support, false);
        final View searchMask = inflater.inflate(R.layout.view_search_mask, support, false);
        final EditText edtSearch = (EditText) viewSearch.findViewById(R.id.edt_search);
        ImageButton ibtnSearch = (ImageButton) viewSearch.findViewById(R.id.ibtn_search);

        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the search action is handled. False is returned in every case, so the
                // editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Log.d("Search", edtSearch.getText().toString());
                    String query = edtSearch.getText().toString();

                    // A query needs at least three characters: "ab" shows the centred toast, while
                    // "abc" opens the results screen.
                    if (query.length() > 2) {
                        // The query is URI-encoded before it is appended as the search parameter
                        // to the formatted catalogue URL.
                        String url = AldalioHelper.formatUrl(AldalioDatas.getCatalogue) + "&search=" + Uri.encode(query);

                        Intent i = new Intent(ReservationsActivity.this, CatalogueSearchResultActivity.class);
                        Bundle b = new Bundle();

                        b.putString("urlUsed", url);
                        b.putBoolean("fromSearch", true);
                        b.putString("query", query);
                        i.putExtras(b);
                        startActivity(i);
                        // After the results screen is launched the overlay is hidden and the field
                        // cleared, so this screen shows no search when the user comes back.
                        searchMask.setVisibility(View.INVISIBLE);
                        viewSearch.setVisibility(View.INVISIBLE);
                        edtSearch.setText("");
                    }
                    else {
                        Toast t = Toast.makeText(ReservationsActivity.this, R.string.search_nb_char_error, Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    }
                }
                return false;
            }
        });

        ibtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button clears the typed text and leaves the overlay open.
                edtSearch.setText("");
            }
        });
        // Tapping the mask closes the overlay: it hides the search bar, the mask itself and the
        // keyboard.
        searchMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewSearch.setVisibility(View.INVISIBLE);
                v.setVisibility(View.INVISIBLE);

                mgr.hideSoftInputFromWindow(edtSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        // The mask is added first so that the search bar is drawn above it.
        support.addView(searchMask);
        support.addView(viewSearch);

        edtSearch.requestFocusFromTouch();
        mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Opens the QR code screen for the tapped reservation, with a fixed title.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Reservation resa = resas.get(position);

        Intent i = new Intent(this, QRCodeActivity.class);
        Bundle b = new Bundle();

        b.putString("title", "Réservation");
        b.putString("QRCode", resa.getQRCode());
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * The count comes from resas, so rows exist before products load. getItemId always returns 0.
     */
    private class ReservationsAdapter extends BaseAdapter {

        public int getCount() { return resas.size(); }

        public Reservation getItem(int position) { return resas.get(position); }

        public long getItemId(int position) { return 0; }

        /**
         * Reuses the recycled view when one is given. Fields are bound only when produits matches
         * resas in size; otherwise the view is returned without being bound.
         */
        public View getView(int position, View view, ViewGroup parent) {
            if(view == null) {
                view = LayoutInflater.from(ReservationsActivity.this).inflate(R.layout.list_item_compte_reservations, parent, false);
            }

            if(getCount() == produits.size()) {
                final Reservation current = getItem(position);
                final Produit currentProd = produits.get(position);

                final TextView acompteVerse = ((TextView) view.findViewById(R.id.tv_compte_resa_acompte_verse));
                final TextView acompteRestant = ((TextView) view.findViewById(R.id.tv_compte_resa_acompte_restant));

                // The deposit paid and the amount left are shown only for a positive deposit.
                // Otherwise both are hidden but keep their space.
                if(current.getAcompte() > 0.0) {
                    acompteVerse.setVisibility(View.VISIBLE);
                    acompteRestant.setVisibility(View.VISIBLE);
                    acompteVerse.setText("Acompte versé : ".toUpperCase(Locale.FRANCE) + PriceHelper.formatPriceForFrance(current.getAcompte()));
                    // Remaining amount is the displayed price (special price when set) minus the
                    // deposit, for example 59.99 - 10.00 = 49.99.
                    acompteRestant.setText("Restant : ".toUpperCase(Locale.FRANCE) + PriceHelper.formatPriceForFrance((currentProd.getPrixSpecial() > 0 ? currentProd.getPrixSpecial() : currentProd.getPrixVente()) - current.getAcompte()));
                }
                else {
                    acompteVerse.setVisibility(View.INVISIBLE);
                    acompteRestant.setVisibility(View.INVISIBLE);
                }

                // The cancel icon appears only with no deposit and a state not starting with
                // "Acheté le". Its listener holds this position's reservation, and binding the
                // view again replaces it.
                if(current.getAcompte() == 0.0 && !current.getEtat().startsWith("Acheté le")) {
                    view.findViewById(R.id.iv_compte_resa_cancel).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.iv_compte_resa_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder b = new AlertDialog.Builder(ReservationsActivity.this);
                            b.setTitle(R.string.compte_resa_cancel_title);
                            b.setMessage(R.string.compte_resa_cancel_msg);
                            b.setPositiveButton(R.string.compte_resa_cancel_btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A confirmed "yes" cancels by the reservation's QR code; "no"
                                    // only closes the dialog.
                                    cancelResa(current.getQRCode());
                                }
                            });
                            b.setNegativeButton(R.string.compte_resa_cancel_btn_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            AlertDialog d = b.create();
                            d.show();
                        }
                    });
                }
                else {
                    view.findViewById(R.id.iv_compte_resa_cancel).setVisibility(View.INVISIBLE);
                }

                ((TextView) view.findViewById(R.id.tv_compte_resa_prix)).setText(currentProd.getPrixSpecial() > 0 ? (currentProd.getPrixSpecial() + "€") : (currentProd.getPrixVente() + "€"));
                // Ion loads the cover image from its URL into the row's image view.
                Ion.with((ImageView) view.findViewById(R.id.iv_compte_resa_jaquette)).load(currentProd.getJaquetteUrl());
                ((TextView) view.findViewById(R.id.tv_compte_resa_titre)).setText(currentProd.getTitre());
                ((TextView) view.findViewById(R.id.tv_compte_resa_console)).setText(currentProd.getPlateforme());
                ((TextView) view.findViewById(R.id.tv_compte_resa_etat)).setText(current.getEtat());

                ImageView magasinPickUp = (ImageView) view.findViewById(R.id.iv_compte_resa_magasin);
                TextView magasinPickUpName = (TextView) view.findViewById(R.id.tv_compte_resa_magasin);

                // The store name is shown when the reservation has a store. Otherwise the text is
                // cleared, so a recycled row does not keep the name of an earlier one.
                if(current.getMag() != null) {
                    magasinPickUpName.setText(current.getMag().getNom());
                    magasinPickUp.setVisibility(View.VISIBLE);
                }
                else {
                    magasinPickUpName.setText("");
                    magasinPickUp.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }
    }

    /**
     * Rebuilds produits in the order of resas by looking each ref up with getProduitByRef. Refs
     * with no product found are left out.
     */
    private void orderProduits() {
        LinkedList<Produit> prods = new LinkedList<Produit>();
        Produit p;

        for(Reservation r : resas) {
            p = AldalioHelper.getProduitByRef(r.getRef(), produits);
            if(p != null) {
                prods.add(p);
            }
        }
        produits = prods;
    }

    /**
     * Fetches the full account and builds a new CompteClient with the application's store list. It
     * stores that account and updates the preferences from it, then swaps in its reservations and
     * refreshes the list.
     */
    private void updateCompteClient() {
        UrlHelper.with(this).withProgressDialog("Réservations", null).getInfosCompte(new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);

                    if (AldalioHelper.isJsonValid(json.getJSONObject("error"))) {
                        JSONObject user = json.getJSONObject("user");
                        JSONArray bons = json.getJSONArray("bons");
                        JSONArray achats = json.getJSONArray("achats");
                        JSONArray reservations = json.getJSONArray("reservations");
                        JSONArray commandes = json.getJSONArray("commandes");
                        // The "reduced" flag and the "dlc" array are read along with the other
                        // sections because the CompteClient constructor needs them all.
                        boolean r = json.getBoolean("reduced");
                        JSONArray dlc = json.getJSONArray("dlc");

                        CompteClient compteClient = new CompteClient(user, bons, achats, reservations, commandes, ((Aldalio) getApplication()).magasins, r, dlc);
                        ((Aldalio) getApplication()).compteClientSet(compteClient);

                        AldalioHelper.updatePrefsFromAccount((Aldalio) getApplication());

                        resas = compteClient.getReservations();
                        ((ReservationsAdapter) lv.getAdapter()).notifyDataSetChanged();
                        // With no reservation left after the cancellation, the screen is left
                        // through the back action.
                        if(resas.size() == 0) {
                            onBackPressed();
                        }
                        else {
                            // A fresh list is required because getResaDetails only appends.
                            // Without it, the new products would pile onto the old ones and the
                            // size check would never match.
                            produits = new LinkedList<Produit>();
                            getResaDetails();
                        }
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e) {

            }

            @Override
            public void onFinish() {

            }
        });
    }
}
