/*
 * Shows the signed-in customer's recent purchases as a list, enriched with catalogue product
 * details fetched from the server. onCreate takes the purchases from the application's account
 * object and calls getAchatsDetails. That method requests the catalogue for those purchases and
 * turns each matching JSON product into a Produit. When the request finishes, orderProduits lines
 * the products up with the purchases. The list adapter is attached only when every purchase has a
 * product, because the adapter reads both lists at the same position. A second flow builds a
 * search overlay that opens the catalogue search screen for queries longer than two characters.
 */
package fr.aldalio.app.controller.compte.derniersAchats;

import android.annotation.SuppressLint;
import android.content.Context;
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
import fr.aldalio.app.model.account.AchatClient;
import fr.aldalio.app.model.product.Produit;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the helper activity that supplies onCreateBackButton, so the screen gets a back button
 * and is not a top-level screen.
 */
public class DerniersAchatsActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    /**
     * Purchases read from the account object; their order sets the row order and their size sets
     * the row count.
     */
    private List<AchatClient> achats;
    /**
     * Products matched to purchases by ref; after orderProduits, index i belongs to achats index
     * i.
     */
    private List<Produit> produits;
    private ListView lv;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compte_derniers_achats);
        setTitle("Derniers achats");
        onCreateBackButton();

        // Read from the in-memory account held by the Aldalio application; no request is made for
        // the purchases themselves.
        achats = ((Aldalio) getApplication()).compteClientGet().getAchats();
        produits = new LinkedList<>();
        // produits must already be an empty list here, because the response callback appends to
        // it.
        getAchatsDetails();
    }

    private void getAchatsDetails() {
        UrlHelper.with(this)
                .withProgressDialog("Derniers achats", null)
                .getCatalogueForAchats(achats, new UrlHelper.UrlHelperListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getJSONObject and getJSONArray throw JSONException when a key is
                            // missing; the catch block below then shows the load-error toast and
                            // leaves produits partly filled or empty.
                            JSONObject errorJSON = jsonObject.getJSONObject("error");
                            // Arrays are parsed only when AldalioHelper.isJsonValid accepts the
                            // error block; otherwise produits stays empty.
                            if (AldalioHelper.isJsonValid(errorJSON)) {
                                JSONArray editeursJSON = jsonObject.getJSONArray("editeurs");
                                JSONArray platformsJSON = jsonObject.getJSONArray("plateformes");
                                JSONArray linksDLCJSON = jsonObject.getJSONArray("linksDLC");
                                JSONArray produitsJSON = jsonObject.getJSONArray("produits");

                                // A purchase whose ref is not in the "produits" array is skipped,
                                // so produits can end up shorter than achats.
                                for (AchatClient achat : achats) {
                                    JSONObject currentJSON = AldalioHelper.getProduitJSON(achat.getRef(), produitsJSON);
                                    if (currentJSON == null) continue;
                                    Produit currentProduct = new Produit(currentJSON, editeursJSON, platformsJSON, linksDLCJSON);
                                    produits.add(currentProduct);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(DerniersAchatsActivity.this, "Impossible de charger les derniers achats", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Toast.makeText(DerniersAchatsActivity.this, "Impossible de charger les derniers achats", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                        // Runs after the response has been handled, so produits is put in purchase
                        // order before its size is compared with achats.
                        orderProduits();
                        // getView calls produits.get(position) for every purchase, so the adapter
                        // is set only when the sizes match. For example, with 3 purchases and only
                        // 2 matched products, no adapter is set and the list stays empty. With no
                        // purchases, both sizes are 0 and an empty adapter is set.
                        if (produits.size() == achats.size()) {
                            lv = (ListView) findViewById(R.id.lv_compte_derniers_achats);
                            lv.setAdapter(new DerniersAchatsAdapter());
                        }
                    }
                });
    }


    private void handleSearchViewVisibility() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        FrameLayout currentFrameLayout = (FrameLayout) findViewById(R.id.support);

        View searchView = currentFrameLayout.findViewById(R.id.search_view);
        View searchMask = currentFrameLayout.findViewById(R.id.search_mask);
        searchMask.setVisibility(searchView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        searchView.setVisibility(searchView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void addSearchView() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        FrameLayout currentFrameLayout = (FrameLayout) findViewById(R.id.support);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View searchView = inflater.inflate(R.layout.view_search, currentFrameLayout, false);
        final View searchMask = inflater.inflate(R.layout.view_search_mask, currentFrameLayout, false);
        EditText edtSearch = (EditText) searchView.findViewById(R.id.edt_search);
        ImageButton ibtnClearSearch = (ImageButton) searchView.findViewById(R.id.ibtn_search);

        final EditText finalEdtSearch = edtSearch;
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Log.d("Search", finalEdtSearch.getText().toString());
                    String query = finalEdtSearch.getText().toString();

                    // Queries of one or two characters show a centred toast instead of searching;
                    // "abc" is the shortest query that opens the results screen.
                    if (query.length() > 2) {
                        // The query is URL-encoded with Uri.encode before it is appended as the
                        // search parameter to the formatted catalogue URL.
                        final String searchUrl = AldalioHelper.formatUrl(AldalioDatas.getCatalogue) + "&search=" + Uri.encode(query);
                        Intent intent = new Intent(DerniersAchatsActivity.this, CatalogueSearchResultActivity.class);
                        Bundle args = new Bundle();
                        args.putString("urlUsed", searchUrl);
                        args.putBoolean("fromSearch", true);
                        args.putString("query", query);
                        intent.putExtras(args);
                        startActivity(intent);
                        // The mask and search box are hidden and the text is cleared after launch,
                        // so the overlay is closed when the user comes back.
                        searchMask.setVisibility(View.INVISIBLE);
                        searchView.setVisibility(View.INVISIBLE);
                        finalEdtSearch.setText("");
                    } else {
                        final Toast toast = Toast.makeText(DerniersAchatsActivity.this, R.string.search_nb_char_error, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

                // Returning false lets the editor also run its default handling of the action.
                return false;
            }
        });

        ibtnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalEdtSearch.setText("");
            }
        });
        searchMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setVisibility(View.INVISIBLE);
                v.setVisibility(View.INVISIBLE);
                imm.hideSoftInputFromWindow(finalEdtSearch.getWindowToken(), 2);
            }
        });
        currentFrameLayout.addView(searchMask);
        currentFrameLayout.addView(searchView);
        edtSearch.requestFocusFromTouch();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    /**
     * Builds a new list by looking up each purchase's ref in produits, in purchase order.
     * Purchases with no matching product add nothing, so the result can be shorter than achats.
     */
    private void orderProduits() {
        List<Produit> sortedProduits = new LinkedList<>();
        for (AchatClient achat : achats) {
            Produit currentProduct = AldalioHelper.getProduitByRef(achat.getRef(), produits);
            if (currentProduct != null) {
                sortedProduits.add(currentProduct);
            }
        }
        produits = sortedProduits;
    }

    private class DerniersAchatsAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // The count comes from achats, not produits; the size check in onFinish keeps the two
            // lists the same length.
            return achats.size();
        }

        @Override
        public AchatClient getItem(int position) {
            return achats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // convertView is reused when ListView recycles a row; otherwise the row layout is
            // inflated without attaching it to parent.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(DerniersAchatsActivity.this);
                v = inflater.inflate(R.layout.list_item_compte_derniers_achats, parent, false);
            }
            AchatClient currentAchat = getItem(position);
            Produit currentProduit = produits.get(position);

            TextView prix = (TextView) v.findViewById(R.id.tv_compte_achats_prix);
            prix.setText(PriceHelper.formatPriceForFrance(currentAchat.getPrix()));

            // The trade-in price row appears only when prixReprise is non-zero and quantity is
            // zero or more. Otherwise the row is set to INVISIBLE, so it keeps its space in the
            // layout.
            if (currentAchat.getPrixReprise() != 0 && currentAchat.getQuantite() >= 0) {
                v.findViewById(R.id.ll_compte_achats_prix_reprise).setVisibility(View.VISIBLE);
                TextView prixRep = (TextView) v.findViewById(R.id.tv_compte_achats_prix_reprise);
                prixRep.setText(PriceHelper.formatPriceForFrance(currentAchat.getPrixReprise()));
            } else {
                Log.d("Achats", "Produit : " + currentProduit.getTitre() + " Achat : " + currentAchat.getQuantite());
                v.findViewById(R.id.ll_compte_achats_prix_reprise).setVisibility(View.INVISIBLE);
            }


            TextView dateAchat = (TextView) v.findViewById(R.id.tv_compte_achats_date_achat);
            dateAchat.setText(currentAchat.getTransactionTxt());

            ImageView jaquette = (ImageView) v.findViewById(R.id.iv_compte_achats_jaquette);
            // Ion loads the cover image from the product's URL into the ImageView asynchronously.
            Ion.with(jaquette)
                    .load(currentProduit.getJaquetteUrl());

            TextView nomProduit = (TextView) v.findViewById(R.id.tv_compte_achats_titre);
            nomProduit.setText(currentProduit.getTitre());

            TextView plateforme = (TextView) v.findViewById(R.id.tv_compte_achats_console);
            plateforme.setText(currentProduit.getPlateforme());

            TextView ptsFid = (TextView) v.findViewById(R.id.tv_compte_achats_pts_fid);
            // Points are shown with a sign and a singular or plural word: 1 gives "+1 point", 3
            // gives "+3 points", -1 gives "-1 point", -5 gives "-5 points", and 0 gives an empty
            // label.
            if (currentAchat.getPoints() > 0) {
                if (currentAchat.getPoints() > 1) {
                    ptsFid.setText("+" + String.valueOf(currentAchat.getPoints()) + " points");
                } else {
                    ptsFid.setText("+" + String.valueOf(currentAchat.getPoints()) + " point");
                }
            } else if (currentAchat.getPoints() < 0) {
                if (currentAchat.getPoints() < -1) {
                    ptsFid.setText(String.valueOf(currentAchat.getPoints()) + " points");
                } else {
                    ptsFid.setText(String.valueOf(currentAchat.getPoints()) + " point");
                }
            } else {
                ptsFid.setText("");
            }

            return v;
        }
    }
}
