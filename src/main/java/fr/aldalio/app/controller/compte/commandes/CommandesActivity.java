/*
 * Loads the product details for the account's orders, then lists each order with its state, total,
 * items and either a tracking link or a QR code. The orders come from the account held by the
 * application object. `onCreate` counts every detail line across all orders and then starts a
 * catalogue request. The success callback builds one `Produit` per detail line it can match in the
 * response. The list adapter is attached in `onFinish`, and only when the built products equal
 * that count, because each row looks its item up by reference in `produits`. Tapping an order with
 * a QR code opens the QR screen. Private helpers also build and toggle a catalogue search overlay.
 */
package fr.aldalio.app.controller.compte.commandes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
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
import android.widget.LinearLayout;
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
import fr.aldalio.app.model.account.Commande;
import fr.aldalio.app.model.product.Produit;
import fr.aldalio.app.view.QRCodeActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandesActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Total number of detail lines over all orders. For example, two orders with 3 and 1 lines
     * give 4, and the list is shown only once 4 products have been built.
     */
    int totalSize;
    private ListView lv;
    private List<Commande> commandes;
    /**
     * Filled by the catalogue response, with one entry per matched detail line, and later searched
     * by reference for each row.
     */
    private List<Produit> produits;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compte_commandes);
        setTitle("Mes commandes");
        onCreateBackButton();

        commandes = ((Aldalio) getApplication()).compteClientGet().getCommandes();
        produits = new ArrayList<>();
        totalSize = 0;

        // The count must be complete before `getProduits()` runs, since `onFinish` compares
        // against it.
        for (int i = 0; i < commandes.size(); i++) {
            Commande commande = commandes.get(i);
            totalSize += commande.getDetail().size();
        }

        getProduits();

    }

    /**
     * Shows a progress dialog titled "Commandes" while the catalogue data for all orders is
     * fetched in one request.
     */
    private void getProduits() {
        UrlHelper.with(this)
                .withProgressDialog("Commandes", null)
                .getCatalogueForCommandes(commandes, new UrlHelper.UrlHelperListener() {
                    @Override
                    public void onSuccess(String response) {
                        JSONObject object;
                        try {
                            object = new JSONObject(response);
                            // The publisher, platform and DLC arrays are passed to every `Produit`
                            // so that each product can resolve its own related entries from them.
                            if (AldalioHelper.isJsonValid(object.getJSONObject("error"))) {
                                JSONArray jsonArrayEditeurs = object.getJSONArray("editeurs");
                                JSONArray jsonArrayPlateformes = object.getJSONArray("plateformes");
                                JSONArray jsonArrayDLC = object.getJSONArray("linksDLC");
                                JSONArray jsonArrayProduits = object.getJSONArray("produits");

                                for (int i = 0; i < commandes.size(); i++) {
                                    Commande commande = commandes.get(i);

                                    // Parcours chaque commande
                                    for (int j = 0; j < commande.getDetail().size(); j++) {
                                        // pour chaque produit de la commande on récupère les infos (jaquette, plateforme…)
                                        JSONObject jsonProduit = AldalioHelper.getProduitJSON(
                                                commande.getDetail().get(j).getRef(),
                                                jsonArrayProduits);
                                        // A reference missing from the response is skipped.
                                        // `produits` then ends up shorter than `totalSize`, and
                                        // `onFinish` leaves the list without an adapter.
                                        if (jsonProduit == null) continue;
                                        Produit produit = new Produit(jsonProduit, jsonArrayEditeurs,
                                                jsonArrayPlateformes, jsonArrayDLC);
                                        produits.add(produit);
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            // A malformed response leaves `produits` partly or fully empty, which
                            // also keeps the list from being filled.
                            e.printStackTrace();
                            Toast.makeText(CommandesActivity.this, "Impossible de charger les commandes",
                                           Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Toast.makeText(CommandesActivity.this, "Impossible de charger les commandes",
                                       Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                        // The adapter is attached only when every detail line produced a product.
                        // If there are no orders, both counts are 0, and an empty list is
                        // attached.
                        if (produits.size() == totalSize) {
                            lv = (ListView) findViewById(R.id.lv_compte_commandes);
                            lv.setAdapter(new CommandesAdapter());
                            lv.setOnItemClickListener(CommandesActivity.this);
                        }
                    }
                });
    }

    /**
     * Flips the search bar and its mask together and toggles the soft keyboard.
     */
    private void handleSearchViewVisibility() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        FrameLayout viewRoot = (FrameLayout) findViewById(R.id.support);
        View viewSearch = viewRoot.findViewById(R.id.search_view);
        View viewMask = viewRoot.findViewById(R.id.search_mask);

        // The mask must be set before the search bar, because both read the bar's current
        // visibility. For example, a visible bar makes the mask invisible, and then the bar
        // becomes invisible too.
        viewMask.setVisibility(viewSearch.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        viewSearch.setVisibility(viewSearch.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Inflates the search bar and a mask into the `support` frame and wires up searching, clearing
     * and dismissal. It then focuses the field and brings up the keyboard.
     */
    private void addSearchView() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final FrameLayout viewRoot = (FrameLayout) findViewById(R.id.support);
        final View viewSearch = LayoutInflater.from(this).inflate(R.layout.view_search, viewRoot, false);
        final View viewMask = LayoutInflater.from(this).inflate(R.layout.view_search_mask, viewRoot, false);
        final EditText edtSearch = (EditText) viewSearch.findViewById(R.id.edt_search);
        ImageButton ibtnClose = (ImageButton) viewSearch.findViewById(R.id.ibtn_search);

        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Log.d("Search", edtSearch.getText().toString());
                    String query = edtSearch.getText().toString();
                    // At least 3 characters are needed. A query such as "ab" only shows a centred
                    // error toast.
                    if (query.length() > 2) {
                        // The query is URI-encoded before being appended as the `search` parameter
                        // to the formatted catalogue URL. The raw query is also passed on for
                        // display.
                        String url = AldalioHelper.formatUrl(AldalioDatas.getCatalogue) + "&search=" + Uri.encode(query);
                        Intent intent = new Intent(CommandesActivity.this, CatalogueSearchResultActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("urlUsed", url);
                        bundle.putBoolean("fromSearch", true);
                        bundle.putString("query", query);
                        intent.putExtras(bundle);
                        startActivity(intent);

                        // Hides the overlay and empties the field after launching the search, so
                        // the bar is clear when the user comes back.
                        viewMask.setVisibility(View.INVISIBLE);
                        viewSearch.setVisibility(View.INVISIBLE);
                        edtSearch.setText("");
                    } else {
                        Toast toast = Toast.makeText(CommandesActivity.this, R.string.search_nb_char_error,
                                                     Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
                // Returning false lets the editor's default action handling still run.
                return false;
            }
        });

        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtSearch.setText("");
            }
        });

        // Tapping outside the bar, on the mask, hides both views and the keyboard, but keeps the
        // typed text.
        viewMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewSearch.setVisibility(View.INVISIBLE);
                v.setVisibility(View.INVISIBLE);

                imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        // The mask is added first so the search bar, as the later child of the frame, is drawn
        // above it.
        viewRoot.addView(viewMask);
        viewRoot.addView(viewSearch);

        edtSearch.requestFocusFromTouch();

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Returns the tracking URL of the last detail line that has a non-empty one. For example,
     * lines with "", "u1", "" give "u1", and lines with no URL give the empty string.
     */
    private String getUrlSuivi(Commande commande) {
        String linkSuivi = "";
        for (Commande.CommandeDetail detail : commande.getDetail()) {
            if (detail.getURLSuivi().length() > 0) {
                linkSuivi = detail.getURLSuivi();
            }
        }

        return linkSuivi;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Commande commande = commandes.get(position);
        // Orders without a QR code ignore taps.
        if (commande.getQRCode().length() > 0) {
            showQR(commande);
        }
    }

    private void showQR(Commande commande) {
        Intent intent = new Intent(this, QRCodeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", "Commande");
        bundle.putString("QRCode", commande.getQRCode());
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Rows depend on `produits` holding a product for each detail reference, which is why the
     * adapter is created only after the count check in `onFinish`.
     */
    private class CommandesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return commandes.size();
        }

        @Override
        public Commande getItem(int position) {
            return commandes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // Recycled rows are reused, so every field below is set again for each order.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_compte_commandes, parent, false);
            }

            final Commande current = getItem(position);

            // Commande
            ((TextView)convertView.findViewById(R.id.tv_compte_cmd_num)).setText(String.valueOf(current.getId()));
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
            ((TextView)convertView.findViewById(R.id.tv_compte_cmd_date_effect)).setText("Effectuée le : "+sdf.format(current.getDateCmd()));
            ((TextView)convertView.findViewById(R.id.tv_compte_cmd_num_vente)).setText("Numéro de vente : "+current.getNumVente());
            ((TextView)convertView.findViewById(R.id.tv_compte_cmd_total)).setText(PriceHelper.formatPriceForFrance(current.getTotal()));
            // Icône d'état
            ImageView ivState = (ImageView) convertView.findViewById(R.id.iv_compte_cmd_state);
            // The state icon is chosen by substring on the state text: "expédiée" first, then
            // "annulée", and anything else gets the in-progress icon.
            if (current.getEtat().contains("expédiée")) {
                ivState.setImageResource(R.drawable.ic_compte_commande_expedie);
            } else if (current.getEtat().contains("annulée")) {
                ivState.setImageResource(R.drawable.ic_compte_commande_cancel);
            } else {
                ivState.setImageResource(R.drawable.ic_compte_commande_traitement);
            }
            // Tints whichever state icon was chosen with the primary colour.
            ivState.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

            ((TextView)convertView.findViewById(R.id.tv_compte_cmd_state)).setText(current.getEtat());

            // Lien de suivi
            final String urlSuivi = getUrlSuivi(current);
            LinearLayout llSuivi = (LinearLayout) convertView.findViewById(R.id.ll_compte_cmd_suivi);
            ImageView ivSuivi = (ImageView) convertView.findViewById(R.id.iv_compte_cmd_suivi);
            TextView tvSuivi = (TextView) convertView.findViewById(R.id.tv_compte_cmd_suivi);
            // The action area shows tracking when a URL exists, else the QR code, else it is
            // hidden. Visibility is set in every branch because the row may be recycled.
            if (urlSuivi.length() > 0) {
                llSuivi.setVisibility(View.VISIBLE);
                ivSuivi.setImageResource(R.drawable.ic_compte_commande_suivi);
                tvSuivi.setText(R.string.compte_cmd_suivit);
                llSuivi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(urlSuivi));
                        startActivity(i);
                    }
                });
            } else {
                llSuivi.setVisibility(View.VISIBLE);
                if (current.getQRCode().length() > 0) {
                    ivSuivi.setImageResource(R.drawable.ic_qr_aldalio);
                    tvSuivi.setText(R.string.compte_cmd_qr);
                    llSuivi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showQR(current);
                        }
                    });
                } else {
                    // INVISIBLE rather than GONE, so the area keeps its space and rows stay
                    // aligned.
                    llSuivi.setVisibility(View.INVISIBLE);
                }
            }

            // Liste des détails de la commande
            List<Commande.CommandeDetail> detail = current.getDetail();
            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.ll_compte_cmd_detail);
            // Detail rows are rebuilt each time. Without clearing, a recycled row would keep
            // adding the previous order's items.
            ll.removeAllViews();
            for (int i = 0; i < detail.size(); i++) {
                View view = inflater.inflate(R.layout.list_item_compte_commandes_detail, ll, false);

                Commande.CommandeDetail cmdDetail = detail.get(i);

                // Finds the matching product in `produits` by reference, and the jacket image is
                // loaded asynchronously into the row's image view.
                Produit produit = AldalioHelper.getProduitByRef(cmdDetail.getRef(), produits);
                Ion.with((ImageView) view.findViewById(R.id.iv_compte_commandes_jaquette))
                   .load(produit.getJaquetteUrl());

                ((TextView) view.findViewById(R.id.tv_compte_commandes_titre)).setText(produit.getTitre());
                ((TextView) view.findViewById(R.id.tv_compte_commandes_console)).setText(produit.getPlateforme());
                ((TextView) view.findViewById(R.id.tv_compte_commandes_prix)).setText(PriceHelper.formatPriceForFrance(
                        cmdDetail.getPrix()));

                // The quantity text is set only when it differs from 1. Each detail view is
                // freshly inflated, so no earlier text carries over.
                if (cmdDetail.getQuantite() != 1) {
                    ((TextView) view.findViewById(R.id.tv_compte_commandes_quantite)).setText("quantité : " + String.valueOf(
                            cmdDetail.getQuantite()));
                }

                ll.addView(view);
            }

            // flèche de droite
            if (current.getQRCode().length() == 0) {
                // The arrow is shown only for orders that react to a tap, which are those with a
                // QR code.
                convertView.findViewById(R.id.iv_compte_commandes_arrow).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.iv_compte_commandes_arrow).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
