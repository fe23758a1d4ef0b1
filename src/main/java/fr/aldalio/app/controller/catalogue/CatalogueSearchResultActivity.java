/*
 * Shows a paged list of catalogue products fetched from a URL passed in the launching intent, with
 * sort options and a round trip to a filter screen. onCreate reads the extras and calls
 * dlProducts. dlProducts builds the request from urlUsed or filteredUrl plus an optional order
 * suffix, shows a loading dialog, and on success keeps the whole product array in produits and the
 * first 20 built Produit objects in results. The inner adapter reads those fields directly and
 * calls loadProducts to append 20 more as the list scrolls. The sort choice is kept only as which
 * tick icon is visible, and getSelectedTri reads it back after filtering; tapping a row fetches
 * that product by reference and opens its detail screen.
 */
package fr.aldalio.app.controller.catalogue;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioClient;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.OpenLinkingHelper;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.product.ChoixCatalogue;
import fr.aldalio.app.model.product.Produit;
import fr.aldalio.app.view.LoadingDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the sort and filter labels and for row taps, so onClick
 * switches on the clicked view's id.
 */
public class CatalogueSearchResultActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    public final static String QUERY_KEY = "query";

    /**
     * Catalogue choice taken from the intent; may be null, in which case the loading text falls
     * back to the search string and the filter label is hidden unless fromSearch is set.
     */
    private ChoixCatalogue choix;
    private boolean fromSearch = false;
    /**
     * Backing list of the adapter: dlProducts replaces it with a new list on each response and
     * loadProducts appends to it in steps of 20.
     */
    private List<Produit> results ;
    private ListView lvResults ;
    /**
     * Last parsed response; loadProducts reads editeurs, plateformes and linksDLC from it, so it
     * must only run after a successful dlProducts.
     */
    private JSONObject resp;
    /**
     * Full product array of the last response; results holds Produit objects for its first
     * results.size() entries.
     */
    private JSONArray produits;
    /**
     * Filter selections returned by the filter screen and sent back to it on the next visit; null
     * when no filter is applied.
     */
    private HashMap<String,List<String>> appliedFilters;
    private LoadingDialogFragment loadingView;
    private String urlUsed;
    /**
     * URL returned by the filter screen, used instead of urlUsed while isFiltered is true.
     */
    private String filteredUrl;
    /**
     * Makes totalProduit capture the count of the first successful response only.
     */
    private boolean firstLaunch;
    private boolean isFiltered;
    /**
     * Unfiltered product count, shown as the denominator of the result label while a filter is
     * applied.
     */
    private int totalProduit;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_produit_search_result);
        results        = new LinkedList<>();
        appliedFilters = null;
        firstLaunch    = true;

        // Every extra is read from getExtras(), so the activity must be started with an extras
        // bundle or these reads throw a NullPointerException.
        choix = (ChoixCatalogue) getIntent().getExtras().getSerializable("choixCatalogue");
        urlUsed = getIntent().getExtras().getString("urlUsed");
        // Falls back to "Rechercher" as the screen title when no title extra is given.
        String title = getIntent().getExtras().getString("title") != null ? getIntent().getExtras().getString("title") : "Rechercher";
        fromSearch = getIntent().getExtras().getBoolean("fromSearch");
        getIntent().getExtras().getString(QUERY_KEY);

        // The download starts before the list is set up; the handler's callbacks run later on this
        // thread, after onCreate has assigned lvResults, which onSuccess uses.
        dlProducts(null);

        findViewById(R.id.tv_produit_search_result_tri).setOnClickListener(this);
        findViewById(R.id.tv_produit_search_result_filtre).setOnClickListener(this);
        findViewById(R.id.tv_produit_search_result_tri_alpha).setOnClickListener(this);
        findViewById(R.id.tv_produit_search_result_tri_prixD).setOnClickListener(this);
        findViewById(R.id.tv_produit_search_result_tri_prixC).setOnClickListener(this);
        findViewById(R.id.tv_produit_search_result_tri_date).setOnClickListener(this);

        lvResults = (ListView) findViewById(R.id.lv_produit_search_result);
        lvResults.setAdapter(new SearchResultsAdapter());
        lvResults.setOnItemClickListener(this);

        // Without a catalogue choice or a search origin there are no filter rules to send, so the
        // filter label is hidden.
        if (choix == null && !fromSearch) {
            findViewById(R.id.tv_produit_search_result_filtre).setVisibility(View.INVISIBLE);
        }

        setTitle(title);

        onCreateBackButton();
    }

    /**
     * param is an order suffix such as "&order=prixasc", or null for no sort; it starts with '&',
     * so it is appended as one more query parameter to whichever URL is chosen.
     */
    private void dlProducts(String param) {
        String url;
        // Choosing filteredUrl here is what keeps an applied filter in place when the user changes
        // the sort afterwards.
        if (isFiltered) {
            url = filteredUrl;
        } else {
            url = urlUsed;
        }

        if (param != null) {
            url += param;
        }
        // The dialog is created and shown whenever none is currently added, so later sorts and
        // filters show it again.
        if (loadingView == null || !loadingView.isAdded()) {
            // The loading text is the catalogue choice's label, or the search string when there is
            // no choice.
            loadingView = choix != null ? LoadingDialogFragment.newInstance(choix.getChoix()) : LoadingDialogFragment.newInstance(getString(R.string.search));
            FragmentManager fm = getSupportFragmentManager();
            loadingView.show(fm, "");
        }
        // The URL is formatted, then passed through encryptCatalogue, before the GET is sent.
        AldalioClient.get(UrlHelper.encryptCatalogue(AldalioHelper.formatUrl(url)), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String respStr = new String(responseBody);
                try {
                    resp = new JSONObject(respStr);
                    Log.d("resp : ", ""+ resp);
                    // Both branches store produits and update the count label; which one runs
                    // depends on how isJsonValid judges the response's "error" object.
                    if (AldalioHelper.isJsonValid(resp.getJSONObject("error"))) {
                        JSONArray editeurs = resp.getJSONArray("editeurs");
                        JSONArray plateformes = resp.getJSONArray("plateformes");
                        JSONArray links = resp.getJSONArray("linksDLC");
                        produits = resp.getJSONArray("produits");
                        // A fresh list resets the adapter to the first page. Only the first 20
                        // products are built now, the rest on scroll: with 53 products, 20 are
                        // built here, then 40 and 53 after two calls to loadProducts.
                        results = new LinkedList<>();
                        for (int i = 0; i < 20 && i < produits.length(); i++) {
                            results.add(new Produit(produits.getJSONObject(i), editeurs, plateformes, links));
                        }

                        // totalProduit is set once. After a filter, a later response of 12
                        // products shows "12/53 résultats" if the first load returned 53.
                        if (firstLaunch) {
                            totalProduit = produits.length();
                            firstLaunch = false;
                        }

                        // One product gets the singular "résultat", any other count, zero
                        // included, the plural; the "count/total" form appears only while
                        // isFiltered.
                        if (produits.length() == 1) {
                            if(isFiltered)
                                ((TextView) findViewById(R.id.tv_produit_search_result_nb)).setText(String.valueOf(produits.length() + "/" + totalProduit + " résultat"));
                            else
                                ((TextView) findViewById(R.id.tv_produit_search_result_nb)).setText(String.valueOf(produits.length() + " résultat"));
                        } else {
                            if(isFiltered)
                                ((TextView) findViewById(R.id.tv_produit_search_result_nb)).setText(String.valueOf(produits.length() + "/" + totalProduit + " résultats"));
                            else
                                ((TextView) findViewById(R.id.tv_produit_search_result_nb)).setText(String.valueOf(produits.length() + " résultats"));
                        }
                        ((SearchResultsAdapter) lvResults.getAdapter()).notifyDataSetChanged();
                    } else {
                        // Here results is emptied while produits keeps the response's array. The
                        // list therefore shows no rows, and the label still reports
                        // produits.length().
                        produits = resp.getJSONArray("produits");
                        results = new LinkedList<>();

                        if (firstLaunch) {
                            totalProduit = produits.length();
                            firstLaunch = false;
                        }

                        if (produits.length() == 1) {
                            if(isFiltered)
                                ((TextView) findViewById(R.id.tv_produit_search_result_nb)).setText(String.valueOf(produits.length() + "/" + totalProduit + " résultat"));
                            else
                                ((TextView) findViewById(R.id.tv_produit_search_result_nb)).setText(String.valueOf(produits.length() + " résultat"));
                        } else {
                            if(isFiltered)
                                ((TextView) findViewById(R.id.tv_produit_search_result_nb)).setText(String.valueOf(produits.length() + "/" + totalProduit + " résultats"));
                            else
                                ((TextView) findViewById(R.id.tv_produit_search_result_nb)).setText(String.valueOf(produits.length() +  " résultats"));
                        }
                        ((SearchResultsAdapter) lvResults.getAdapter()).notifyDataSetChanged();
                    }
                    // Reports the rows built for this response, at most the first 20, not the
                    // whole product array.
                    OpenLinkingHelper.Companion.sendPrintedProducts(getApplicationContext(), results);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request leaves the current list and label unchanged.
                error.printStackTrace();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, so the loading dialog is closed
                // either way.
                if (!loadingView.isHidden()) {
                    loadingView.dismiss();
                }
            }
        });
    }

    /**
     * Appends up to 20 more products starting at results.size(); with 20 loaded and 53 in produits
     * it adds indexes 20 to 39. It relies on results and produits coming from the same response.
     */
    private void loadProducts() {
        int index = results.size();
        try {
            JSONArray editeurs = resp.getJSONArray("editeurs");
            JSONArray plateformes = resp.getJSONArray("plateformes");
            JSONArray links = resp.getJSONArray("linksDLC");
            for (int i = index; i < index + 20 && i < produits.length(); i++) {
                results.add(new Produit(produits.getJSONObject(i), editeurs, plateformes, links));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((SearchResultsAdapter) lvResults.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_produit_search_result_tri:
                showTriView();
                break;

            case R.id.tv_produit_search_result_filtre:
                // The filter screen's rules come from the catalogue choice; when there is no
                // choice but the list came from a search, the single rule is "consoles"; with
                // neither, no "rules" key is sent.
                Intent i = new Intent(this, CatalogueFiltreActivity.class);
                Bundle bundle = new Bundle();
                if (choix != null) {
                    bundle.putStringArrayList("rules", choix.getFiltres());
                } else if (fromSearch) {
                    ArrayList<String> l = new ArrayList<>();
                    l.add("consoles");
                    bundle.putStringArrayList("rules", l);
                }
                // The unfiltered base URL is sent, so the filter screen starts from the full
                // result set rather than from filteredUrl.
                bundle.putString("urlUsed", urlUsed);
                if (appliedFilters != null) {
                    bundle.putSerializable("AppliedFilters", appliedFilters);
                }
                i.putExtras(bundle);
                // onActivityResult checks the result code, not this request code.
                startActivityForResult(i, 42);
                // Closes the inline sort/filter panel if it was open while the filter screen is
                // shown.
                if (findViewById(R.id.ll_produit_search_result_tri_filtre).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.ll_produit_search_result_tri_filtre).setVisibility(View.INVISIBLE);
                }
                break;
            // Each inline sort label clears all ticks, shows its own, and reloads; the visible
            // tick is the only record of the current sort.
            case R.id.tv_produit_search_result_tri_alpha:
                hideSelectedTriIcons();
                findViewById(R.id.iv_produit_search_result_tri_alpha).setVisibility(View.VISIBLE);
                dlProducts("&order=alpha");
                break;
            case R.id.tv_produit_search_result_tri_prixD:
                hideSelectedTriIcons();
                findViewById(R.id.iv_produit_search_result_tri_prixD).setVisibility(View.VISIBLE);

                dlProducts("&order=prixdesc");
                break;
            case R.id.tv_produit_search_result_tri_prixC:
                hideSelectedTriIcons();
                findViewById(R.id.iv_produit_search_result_tri_prixC).setVisibility(View.VISIBLE);
                dlProducts("&order=prixasc");
                break;
            case R.id.tv_produit_search_result_tri_date:
                hideSelectedTriIcons();
                findViewById(R.id.iv_produit_search_result_tri_date).setVisibility(View.VISIBLE);

                dlProducts("&order=date");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call lets fragments be shown again, so the loading dialog can open here.
        super.onActivityResult(requestCode, resultCode, data);
        // the filter screen answers with result code 42 when filters were applied
        if (resultCode == 42) {
            // When the result code is 42, data must carry extras holding the applied filters and
            // the filtered URL.
            Bundle b = data.getExtras();
            appliedFilters = (HashMap<String, List<String>>) b.getSerializable("AppliedFilters");
            filteredUrl = b.getString("filteredUrl");
            isFiltered = true;
            // The current sort is read back from the visible tick so the filtered reload keeps the
            // user's order.
            dlProducts(getSelectedTri());
        } else {
            isFiltered = false;
            appliedFilters = null;
            dlProducts(getSelectedTri());
        }
    }

    /**
     * Clearing all four ticks before showing one keeps at most one visible, which getSelectedTri
     * depends on.
     */
    private void hideSelectedTriIcons() {
        findViewById(R.id.iv_produit_search_result_tri_alpha).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_produit_search_result_tri_prixD).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_produit_search_result_tri_prixC).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_produit_search_result_tri_date).setVisibility(View.INVISIBLE);
    }

    /**
     * Maps the visible tick back to its order suffix, checked in a fixed order; with no tick it
     * returns null, so dlProducts appends nothing.
     */
    private String getSelectedTri() {
        if (findViewById(R.id.iv_produit_search_result_tri_alpha).getVisibility() == View.VISIBLE) {
            return "&order=alpha";
        } else if (findViewById(R.id.iv_produit_search_result_tri_prixD).getVisibility() == View.VISIBLE){
            return "&order=prixdesc";
        } else if (findViewById(R.id.iv_produit_search_result_tri_prixC).getVisibility() == View.VISIBLE) {
            return "&order=prixasc";
        } else if (findViewById(R.id.iv_produit_search_result_tri_date).getVisibility() == View.VISIBLE) {
            return "&order=date";
        } else {
            return null;
        }
    }

    /**
     * The dialog's item indexes 0 to 3 must stay in the same order as this array: alpha,
     * descending price, ascending price, date.
     */
    private void showTriView() {
        final CharSequence[] items = {
                getString(R.string.produit_search_result_tri_alpha),
                getString(R.string.produit_search_result_tri_prixD),
                getString(R.string.produit_search_result_tri_prixC),
                getString(R.string.produit_search_result_tri_date)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.produit_search_result_tri);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        hideSelectedTriIcons();
                        findViewById(R.id.iv_produit_search_result_tri_alpha).setVisibility(View.VISIBLE);
                        dlProducts("&order=alpha");
                        break;
                    case 1:
                        hideSelectedTriIcons();
                        findViewById(R.id.iv_produit_search_result_tri_prixD).setVisibility(View.VISIBLE);
                        dlProducts("&order=prixdesc");
                        break;
                    case 2:
                        hideSelectedTriIcons();
                        findViewById(R.id.iv_produit_search_result_tri_prixC).setVisibility(View.VISIBLE);
                        dlProducts("&order=prixasc");
                        break;
                    case 3:
                        hideSelectedTriIcons();
                        findViewById(R.id.iv_produit_search_result_tri_date).setVisibility(View.VISIBLE);
                        dlProducts("&order=date");
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * position indexes results, so only rows already built can be tapped.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getProduit(results.get(position).getRef(), position);
    }

    /**
     * Fetches the full product by reference instead of reusing the row's Produit. The progress
     * label is the choice's label or "Produit". index is the tapped list position, passed on when
     * the selection is reported.
     */
    private void getProduit(String ref, final int index) {
        UrlHelper.with(this).withProgressDialog(choix != null ? choix.getChoix() : "Produit", null).getProductByRef(ref, getApplication(), new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject resp = new JSONObject(data);
                    if (AldalioHelper.isJsonValid(resp.getJSONObject("error"))) {
                        JSONArray editeurs = resp.getJSONArray("editeurs");
                        JSONArray plateformes = resp.getJSONArray("plateformes");
                        JSONArray links = resp.getJSONArray("linksDLC");
                        JSONArray produits = resp.getJSONArray("produits");
                        // An empty product array, an error object that fails the check, or a
                        // request failure opens nothing and shows nothing to the user.
                        if (produits.length() > 0) {
                            Produit p = new Produit(produits.getJSONObject(0), editeurs, plateformes, links);
                            Intent i = new Intent(CatalogueSearchResultActivity.this, ProduitDetailActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("produit", p);
                            i.putExtras(bundle);
                            startActivity(i);
                            OpenLinkingHelper.Companion.sendSelectedProduct(getApplicationContext(), p, index);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error) { }

            @Override
            public void onFinish() { }

        });
    }

    /**
     * Reads the activity's results field on every call, so the new list set by dlProducts is
     * picked up after notifyDataSetChanged.
     */
    private class SearchResultsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified by position, as in onItemClick.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(CatalogueSearchResultActivity.this);
            // load the next page once the list nears the end of the loaded results
            if (produits != null && results.size() < produits.length() && position == results.size() - 5) {
                loadProducts();
            }
            // Rows are recycled, so every view set below is given a value or visibility in each
            // branch, so that a reused row keeps nothing from its previous product.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_produit_search_result_v2, parent, false);
            }

            Produit produit = results.get(position);

            Ion.with((ImageView)(convertView.findViewById(R.id.jaquette))).load(produit.getJaquetteUrl()) ;

            // The favourite marker shows when the product is in the application's wish list.
            if(((Aldalio)getApplication()).listeDesEnviesContainsProduit(produit)) {
                convertView.findViewById(R.id.favoriWrapper).setVisibility(View.VISIBLE);

            }else{
                convertView.findViewById(R.id.favoriWrapper).setVisibility(View.INVISIBLE);
            }



            TextView occasion = (TextView)  convertView.findViewById(R.id.Occasion);
            TextView promotion = (TextView)  convertView.findViewById(R.id.Promotion);
            TextView baisse = (TextView)  convertView.findViewById(R.id.Baisse);
            TextView bonus = (TextView)  convertView.findViewById(R.id.Bonus);
            // Counts the badges shown (used, promotion, bonus, price drop) for the phone layout
            // check below.
            int nbSpecial = 0;
            if(produit.getNeuf()==0)
            {
                occasion.setVisibility(View.VISIBLE);
                nbSpecial++;
            }else{
                occasion.setVisibility(View.GONE);
            }

            Log.d("SpecialType : ", ""+ produit.getPrixSpecialType());
            if(produit.getPrixSpecialType().equals("Promo"))
            {
                promotion.setVisibility(View.VISIBLE);
                nbSpecial++;
            }else{
                promotion.setVisibility(View.GONE);
            }

            if(produit.isBonus())
            {
                bonus.setVisibility(View.VISIBLE);
                nbSpecial++;
            }else{
                bonus.setVisibility(View.GONE);
            }


            if(produit.getPrixSpecialType().equals("Baisse"))
            {
                baisse.setVisibility(View.VISIBLE);
                nbSpecial++;
            }else{
                baisse.setVisibility(View.GONE);
            }

            // On phones more than two badges drops the price badge: a used product in "Promo" with
            // a bonus counts 3, so Promo is hidden and two remain. Promo and Baisse come from the
            // same type, so at most three badges are ever counted.
            if(!AldalioHelper.isTablet(getBaseContext()))
            {
                if(nbSpecial>2)
                {
                    if(produit.getPrixSpecialType().equals("Baisse"))
                    {
                        baisse.setVisibility(View.GONE);
                    }else if(produit.getPrixSpecialType().equals("Promo")) {
                        promotion.setVisibility(View.GONE);
                    }

                }
            }


            ((TextView) convertView.findViewById(R.id.title)).setText(produit.getTitre());
            // The genre, when present, is shown in place of the format.
            if(produit.getGenre()!=null) {
                ((TextView) convertView.findViewById(R.id.format)).setText(produit.getGenre().toString());
            }else{
                ((TextView) convertView.findViewById(R.id.format)).setText(produit.getFormat());
            }
            ((TextView) convertView.findViewById(R.id.Console)).setText(produit.getPlateforme());

            String myDate = produit.getDateDeSortieTxt();

            // The release text is parsed as day/month/year; text that does not parse, or a null
            // date, leaves strDate null.
            final String OLD_FORMAT = "dd/MM/yyyy";

            SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
            Date strDate = null;
            try {
                if (myDate != null) {
                    strDate = sdf.parse(myDate);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }



            // A past date gives "Sortie le ", a future one "Sortie prévue le ". A date of today
            // parses to midnight, so it first gets "Sortie le " and the day comparison then
            // replaces it with "Sortie aujourd'hui ". A null strDate throws inside the try and
            // leaves the prefix empty.
            String preFix = "";
            try {

                if(new Date().after(strDate))
                {
                    preFix = "Sortie le ";
                }
                if(new Date().before(strDate))
                {
                    preFix = "Sortie prévue le ";
                }

                if(sdf.format(new Date()).equals(sdf.format(strDate)))
                {
                    preFix = "Sortie aujourd'hui ";
                }

            }catch (Exception e)
            {
                e.getStackTrace();
            }



           // The raw release text is shown with the prefix; the date line is hidden when the
           // product has no release text.
           if(produit.getDateDeSortieTxt()!=null) {
               convertView.findViewById(R.id.date).setVisibility(View.VISIBLE);
               ((TextView) convertView.findViewById(R.id.date)).setText(preFix + produit.getDateDeSortieTxt());
           }else{
               convertView.findViewById(R.id.date).setVisibility(View.GONE);
           }

             final TextView isAvailable = (TextView) convertView.findViewById(R.id.isAvailable_text);
             final LinearLayout isAvailableLL = (LinearLayout) convertView.findViewById(R.id.isAvailable_linear);


            Log.d("produit : ", produit.getStockWeb() + " : "+produit.getStockMag());
             // Stock states: none gives "Produit non disponible actuellement", shop only gives
             // "Disponible uniquement en magasin", web only hides the line, and both give
             // "Disponible en magasin".
             if(!produit.getStockWeb() && !produit.getStockMag())
             {
                 isAvailableLL.setVisibility(View.VISIBLE);
                 isAvailable.setText("Produit non disponible actuellement");

             }else
             {
                 if(!produit.getStockWeb() && produit.getStockMag())
                 {
                     isAvailableLL.setVisibility(View.VISIBLE);
                     isAvailable.setText("Disponible uniquement en magasin");

                 }else if(produit.getStockWeb() && !produit.getStockMag())
                 {
                     isAvailableLL.setVisibility(View.GONE);

                 }else if(produit.getStockWeb() && produit.getStockMag())
                 {
                     isAvailableLL.setVisibility(View.VISIBLE);
                     isAvailable.setText("Disponible en magasin");

                 }
             }

            final LinearLayout ll = (LinearLayout)convertView.findViewById(R.id.ll_produit_search_result_note_redac);

            // Colours the first getNote() stars, so the note layout needs at least that many
            // ImageView children. Each star is first cleared, as inflated (no drawable).
            for (int i = 0; i < ll.getChildCount(); i++) {
                ((ImageView) ll.getChildAt(i)).setImageDrawable(null);
            }
            for (int i = 0; i < produit.getNote(); i++) {
                ((ImageView) ll.getChildAt(i)).setImageDrawable(getResources().getDrawable(R.drawable.ic_produit_detail_note_redac_blue));
            }

            // A note of 0 hides the whole star row.
            if (produit.getNote() == 0) {
                ll.setVisibility(View.GONE);
            } else {
                ll.setVisibility(View.VISIBLE);
            }

            final TextView price = (TextView) convertView.findViewById(R.id.search_result_item_price);
            final TextView priceReduc = (TextView) convertView.findViewById(R.id.search_result_item_price_reduc);

            // With a special price above 0 it becomes the main price and the regular sale price is
            // shown struck through beside it.
            if (produit.getPrixSpecial() > 0) {
                price.setText(PriceHelper.formatPriceForFrance(produit.getPrixSpecial()));
                priceReduc.setText(PriceHelper.formatPriceForFrance(produit.getPrixVente()));

                // The strike-through flag is added but never cleared on a recycled row; it has no
                // effect there because the reduced-price view is made invisible when there is no
                // special price.
                priceReduc.setPaintFlags(priceReduc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                priceReduc.setVisibility(View.VISIBLE);

            } else {
                price.setText(PriceHelper.formatPriceForFrance(produit.getPrixVente()));
                priceReduc.setVisibility(View.INVISIBLE);
            }


            // Filter label visibility is set again for each row drawn: it is hidden when the list
            // is not from a search and the choice is absent or has no filters.
            if (!fromSearch) {
                if (choix != null) {
                    if (choix.getFiltres() == null) {
                        findViewById(R.id.tv_produit_search_result_filtre).setVisibility(View.INVISIBLE);
                    }
                } else {
                    findViewById(R.id.tv_produit_search_result_filtre).setVisibility(View.INVISIBLE);
                }
            }

            TextView tvBonus = (TextView) convertView.findViewById(R.id.tv_produit_search_result_bonus);
            // The bonus view may be missing from the row layout; a bonus title of the text "null"
            // is shown as empty.
            if (tvBonus != null)
                tvBonus.setText(!produit.getBonusTitle().equals("null") ? produit.getBonusTitle() : "");


            return convertView;
        }
    }
}
