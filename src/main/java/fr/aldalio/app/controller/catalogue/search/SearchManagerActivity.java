/*
 * Runs catalogue product search. Typing or submitting a query of at least lenghtQuery characters
 * builds currentUrl and schedules one debounced download. dlProducts then parses the JSON reply
 * into Produit objects, 20 at a time, and SearchResultsAdapter pulls in further pages as rows near
 * the end are drawn. Past queries are kept through SearchManager and shown in a second list. Sort
 * choices and the filter activity both re-run dlProducts, which reads the shared fields
 * currentUrl, filteredUrl, isFiltered, results, produits and resp. onCreate must have built the
 * lists and adapters before onCreateOptionsMenu attaches its listeners to them.
 */
package fr.aldalio.app.controller.catalogue.search;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import fr.aldalio.app.BasicAppCompatActivity;
import fr.aldalio.app.Aldalio;
import fr.aldalio.app.AldalioDatas;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.catalogue.CatalogueFiltreActivity;
import fr.aldalio.app.controller.catalogue.ProduitDetailActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioClient;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.AldalioHelperKT;
import fr.aldalio.app.helper.OpenLinkingHelper;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.product.ChoixCatalogue;
import fr.aldalio.app.model.product.Produit;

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

public class SearchManagerActivity extends BasicAppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    SearchView searchView;
    Context context;
    SearchManager searchManager;
    ArrayAdapter<Search> adapter;
    ListView searchListView;
    ListView resultsearchListView;
    RelativeLayout rl_statutsearch;
    FloatingActionButton fl_result_filter;
    TextView label_statutsearch;
    TextView label_statutsearchNone;
    ImageView image_statutsearchNone;
    Utils utils;
    View rootView;
    /**
     * Debounces searches: each new query removes the pending download and posts a fresh one, so
     * only the last text typed within 500 ms reaches the server.
     */
    Handler mHandler;
    /**
     * Minimum query length. Shorter text shows past searches instead of starting a download.
     */
    final int lenghtQuery = Config.DEFAULT_LENGTH_QUERY;
    /**
     * Unfiltered catalogue URL for the current text, built in onQueryTextChange. It is the
     * download source when isFiltered is false, and is sent to the filter activity as "urlUsed".
     */
    String currentUrl = "";
    /**
     * Last query text, written to the search history after each parsed download.
     */
    String queryG = "";
    /**
     * Last parsed catalogue reply, kept so loadProducts can reuse its editeurs, plateformes and
     * linksDLC arrays for later pages.
     */
    JSONObject resp;
    /**
     * Every product of the last reply. results only ever holds a prefix of it, grown 20 at a time.
     */
    private JSONArray produits;
    /**
     * Products the result list shows. dlProducts may swap in a new list, which is safe because the
     * adapter reads this field on every call.
     */
    private List<Produit> results;
    /**
     * When null, getProduit titles its progress dialog "Produit".
     */
    private ChoixCatalogue choix = null;
    /**
     * URL returned by the filter activity, used in place of currentUrl while isFiltered is true.
     */
    private String filteredUrl;
    private boolean isFiltered;
    private boolean isOrdered;

    /**
     * Filters chosen in the filter activity, sent back to it on the next open. Changing the text
     * or pressing clear sets this to null.
     */
    private HashMap<String, List<String>> appliedFilters;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_view, menu);
        searchView = (SearchView) menu.findItem(R.id.menuSearch).getActionView();

        // Without the action view none of the listeners below are attached, so searching never
        // starts.
        if (searchView == null) {
            return super.onCreateOptionsMenu(menu);
        }

        // Expand the search field right away
        searchView.setIconified(false);
        View viewSearch = searchView.findViewById(R.id.search_plate);
        resultsearchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Clear focus on scroll
                searchView.clearFocus();
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        // Fill the search field with the selected past search
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // setQuery changes the text, which fires onQueryTextChange, so a past search long
                // enough starts a new download. submit is false, so onQueryTextSubmit does not
                // run.
                Search search = adapter.getItem(i);
                searchView.setQuery(search.getSearch(), false);
                searchView.clearFocus();

            }
        });

        // Listener for clear button
        searchView.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text being cleared is saved to the history first. Emptying the field also
                // fires onQueryTextChange with "", which shows past searches just as
                // setSearchPastDisplay does below.
                Date date = new Date();
                Search item = new Search(date, searchView.getQuery().toString());
                addItemToList(date, item);
                label_statutsearchNone.setVisibility(View.INVISIBLE);
                image_statutsearchNone.setVisibility(View.INVISIBLE);
                searchView.setQuery("", false);
                // A cleared search drops any filter state, so the next query downloads from
                // currentUrl.
                isFiltered = false;
                appliedFilters = null;
                setSearchPastDisplay();

            }
        });
        // Listener for text search
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {

                // The length check matches onQueryTextChange. Short text only brings back the
                // past-search display.
                if (query.length() < lenghtQuery)
                    setSearchPastDisplay();
                else {
                    String maglist = AldalioHelper.getMagListByLocation("recherche_mot_clef", AldalioHelper.getUserLocation(), getApplication());
                    String url = AldalioHelper.formatUrl(AldalioDatas.getCatalogue);
                    url = url + "&search=" + query;
                    if (maglist != null)
                        url = url + "&maglist=" + maglist;


                    // The download runs from currentUrl, or filteredUrl when filtered, as
                    // dlProducts chooses. The result list is hidden until onFinish decides what to
                    // show.
                    showProgressBar(searchView, context);
                    resultsearchListView.setVisibility(View.INVISIBLE);
                    queryG = query;
                    // Cancelling first keeps at most one download pending. Example with a minimum
                    // of 3: typing "zel", "zeld", "zelda" quickly leaves only the "zelda" request,
                    // fired 500 ms after the last key.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dlProducts("");
                        }
                    }, 500);
                }
                searchView.clearFocus();
                // Returning false leaves the SearchView's default submit handling in place after
                // focus is cleared.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {

                if (query.length() < lenghtQuery)
                    setSearchPastDisplay();
                else {
                    String maglist = AldalioHelper.getMagListByLocation("recherche_mot_clef", AldalioHelper.getUserLocation(), getApplication());
                    currentUrl = AldalioHelper.formatUrl(AldalioDatas.getCatalogue);
                    // Uri.encode keeps spaces or "&" in the query from breaking the parameter
                    // list. For example "mario kart" becomes "mario%20kart".
                    currentUrl = currentUrl + "&search=" + Uri.encode(query);
                    if (maglist != null)
                        currentUrl = currentUrl + "&maglist=" + maglist;
                    showProgressBar(searchView, context);
                    resultsearchListView.setVisibility(View.INVISIBLE);
                    Log.v("Url de recherche", "currentUrl :" + currentUrl);
                    queryG = query;
                    // New text makes earlier filters stale, so both are reset before the download.
                    isFiltered = false;
                    appliedFilters = null;

                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // An empty sort is passed, so the new query is fetched without an
                            // order parameter even if a sort icon is still visible.
                            dlProducts("");
                        }
                    }, 500);

                }

                // True marks the change as handled here.
                return true;
            }
        });


        return (super.onCreateOptionsMenu(menu));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_manager);
        // The handler is created on the main thread, so the posted downloads and their view
        // updates also run there.
        mHandler = new Handler();
        rootView = findViewById(android.R.id.content);
        ActionBar actionBar = getSupportActionBar();
        //Display Home Back button
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Result
        results = new LinkedList<>();
        
        //Initialize layouts
        rl_statutsearch = (RelativeLayout) this.findViewById(R.id.rl_statutsearch);
        fl_result_filter = (FloatingActionButton) this.findViewById(R.id.fl_result_filter);
        label_statutsearch = (TextView) this.findViewById(R.id.label_statutsearch);
        label_statutsearchNone = (TextView) this.findViewById(R.id.label_statutsearchNone);
        image_statutsearchNone = (ImageView) this.findViewById(R.id.image_statutsearchNone);

        fl_result_filter.setOnClickListener(this);
        findViewById(R.id.tv_produit_search_result_tri).setOnClickListener(this);

        // Permet de charger les recherches sauvegardées
        context = this.getApplicationContext();
        utils = new Utils();
        // History is loaded before the adapter is built, so the past-search list starts filled.
        searchManager = new SearchManager(context, rootView);
        searchManager.retrieveOldSearches();
        searchListView = (ListView) this.findViewById(R.id.oldsearchlistview);
        // addItemToList calls notifyDataSetChanged on this adapter after each
        // SearchManager.addElement, which keeps the list current.
        adapter = new SearchAdapter(this, searchManager.getSearchs());
        searchListView.setAdapter(adapter);
        searchListView.setClickable(true);
        resultsearchListView = (ListView) this.findViewById(R.id.resultsearchlistview);
        resultsearchListView.setAdapter(new SearchResultsAdapter());
        resultsearchListView.setOnItemClickListener(this);
        // Everything is hidden until the first query leads to a result or no-result display.
        setStartDisplay();
        searchManager.setLabelSearch();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // The keyboard is hidden before finish so it does not stay open over the previous
            // screen.
            AldalioHelperKT.Companion.hideKeyboard(this);
            searchView.clearFocus();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Layout heights are in pixels: 130 in landscape and 200 in portrait for the no-result
        // image.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            image_statutsearchNone.getLayoutParams().height = 130;
            image_statutsearchNone.requestLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            image_statutsearchNone.getLayoutParams().height = 200;
            image_statutsearchNone.requestLayout();
        }


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_result_filter:
                // Opens the filter screen with request code 42. It receives the "consoles" rule,
                // the unfiltered URL, and any filters already applied so they can be shown again.
                Intent intent = new Intent(SearchManagerActivity.this, CatalogueFiltreActivity.class);
                Bundle bundle = new Bundle();
                ArrayList<String> ruleList = new ArrayList<>();
                ruleList.add("consoles");
                bundle.putStringArrayList("rules", ruleList);
                bundle.putString("urlUsed", currentUrl);
                if (appliedFilters != null)
                    bundle.putSerializable("AppliedFilters", appliedFilters);
                intent.putExtras(bundle);
                startActivityForResult(intent, 42);
                // Hides the sort/filter bar while the filter screen is open.
                if (findViewById(R.id.ll_produit_search_result_tri_filtre).getVisibility() == View.VISIBLE)
                    findViewById(R.id.ll_produit_search_result_tri_filtre).setVisibility(View.INVISIBLE);
                break;
            case R.id.tv_produit_search_result_tri:
                showTriView();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the reference is taken from the row. The full product is fetched again before the
        // detail screen opens, and the position is passed on for tracking.
        getProduit(results.get(position).getRef(), position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Filters are applied only when the returned result code is 42. Any other result leaves
        // the current list and filter state as they were.
        if (resultCode == 42) {
            Bundle resultBundle = data.getExtras();
            appliedFilters = (HashMap<String, List<String>>) resultBundle.getSerializable("AppliedFilters");
            filteredUrl = resultBundle.getString("filteredUrl");
            this.isFiltered = true;
            // The current sort is read back from the icon state, so a chosen order survives a
            // change of filters.
            dlProducts(getSelectedTri());
        }
    }

    /**
     * Downloads the first page for the current URL. sort is appended as is: "" or null adds
     * nothing, while "&order=alpha" and the like set the order.
     */
    private void dlProducts(String sort) {
        showProgressBar(searchView, context);
        String url_current;
        if (this.isFiltered) url_current = this.filteredUrl;
        else url_current = currentUrl;
        if (sort != null) url_current += sort;
        // Empties the list and scrolls to the top before the request, so old results are not shown
        // under a new query.
        results.clear();
        resultsearchListView.setSelectionAfterHeaderView();
        ((SearchResultsAdapter) resultsearchListView.getAdapter()).notifyDataSetChanged();
        // The URL goes through formatUrl and then encryptCatalogue before the request.
        AldalioClient.get(UrlHelper.encryptCatalogue(AldalioHelper.formatUrl(url_current)), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String reponse = new String(responseBody);
                    try {
                        resp = new JSONObject(reponse);
                        Log.d("resp : ", "" + resp);
                        results.clear();
                        // Products are read only when isJsonValid accepts the reply's "error"
                        // object. Otherwise results stays empty and onFinish shows the no-result
                        // display.
                        if (AldalioHelper.isJsonValid(resp.getJSONObject("error"))) {
                            JSONArray editeurs = resp.getJSONArray("editeurs");
                            JSONArray plateformes = resp.getJSONArray("plateformes");
                            JSONArray linksdlc = resp.getJSONArray("linksDLC");
                            produits = resp.getJSONArray("produits");
                            results = new LinkedList<Produit>();
                            // Only the first 20 products are built here. The rest of produits
                            // waits for loadProducts.
                            for (int i = 0; i < 20 && i < produits.length(); i++) {
                                results.add(new Produit(produits.getJSONObject(i), editeurs, plateformes, linksdlc));
                            }
                        }

                        ((SearchResultsAdapter) resultsearchListView.getAdapter()).notifyDataSetChanged();
                        // Every parsed reply saves the query to the history and sends tracking,
                        // even when it holds no products.
                        Log.v("QUERYSTRING 1 ", queryG);
                        Date date = new Date();
                        Search item = new Search(date, queryG);
                        addItemToList(date, item);
                        OpenLinkingHelper.Companion.rubriqueSet(getApplicationContext(), "search=" + queryG);
                        OpenLinkingHelper.Companion.sendPrintedProducts(getApplicationContext(), results);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Nothing else happens here. results was cleared before the request, so onFinish
                // shows the no-result display.
                error.printStackTrace();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after success and after failure. An empty list, whether from a
                // failed request, a rejected reply or zero matches, always ends in the no-result
                // display.
                if (results.size() == 0) {
                    results.clear();
                    ((SearchResultsAdapter) resultsearchListView.getAdapter()).notifyDataSetChanged();
                    searchManager.setLabelSearchWithMessage(R.string.search_label_search_none, label_statutsearchNone);
                    setNoResultDisplay();
                    hideProgressBar(searchView);
                } else {
                    // setResultDisplay also hides the progress bar.
                    setResultDisplay(searchView);
                }
            }
        });
    }

    private void showTriView() {
        // The labels' order matches the cases below: 0 alpha, 1 price descending, 2 price
        // ascending, 3 date.
        CharSequence colors[] = new CharSequence[]{getString(R.string.produit_search_result_tri_alpha), getString(R.string.produit_search_result_tri_prixD), getString(R.string.produit_search_result_tri_prixC), getString(R.string.produit_search_result_tri_date)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.produit_search_result_tri);
        builder.setItems(colors, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: //Alpha
                        // The visible icon is the only record of the chosen sort. getSelectedTri
                        // reads it back, so exactly one icon is shown before the new download.
                        hideSelectedTriIcons();
                        findViewById(R.id.iv_produit_search_result_tri_alpha).setVisibility(View.VISIBLE);
                        isOrdered = true;
                        dlProducts("&order=alpha");
                        break;
                    case 1: // Prix dec
                        hideSelectedTriIcons();
                        findViewById(R.id.iv_produit_search_result_tri_prixD).setVisibility(View.VISIBLE);
                        isOrdered = true;
                        dlProducts("&order=prixdesc");
                        break;
                    case 2: // Prix croi
                        hideSelectedTriIcons();
                        findViewById(R.id.iv_produit_search_result_tri_prixC).setVisibility(View.VISIBLE);
                        isOrdered = true;
                        dlProducts("&order=prixasc");
                        break;
                    case 3: // Date
                        hideSelectedTriIcons();
                        findViewById(R.id.iv_produit_search_result_tri_date).setVisibility(View.VISIBLE);
                        isOrdered = true;
                        dlProducts("&order=date");
                        break;
                }
            }
        });
        builder.show();
    }

    private void hideSelectedTriIcons() {
        findViewById(R.id.iv_produit_search_result_tri_alpha).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_produit_search_result_tri_prixD).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_produit_search_result_tri_prixC).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_produit_search_result_tri_date).setVisibility(View.INVISIBLE);
    }


    /**
     * Gives the order parameter for whichever sort icon is visible, or null when none is.
     * dlProducts then appends nothing.
     */
    private String getSelectedTri() {
        if (findViewById(R.id.iv_produit_search_result_tri_alpha).getVisibility() == View.VISIBLE) return "&order=alpha";
        if (findViewById(R.id.iv_produit_search_result_tri_prixD).getVisibility() == View.VISIBLE) return "&order=prixdesc";
        if (findViewById(R.id.iv_produit_search_result_tri_prixC).getVisibility() == View.VISIBLE) return "&order=prixasc";
        if (findViewById(R.id.iv_produit_search_result_tri_date).getVisibility() == View.VISIBLE) return "&order=date";

        return null;
    }

    private void showProgressBar(SearchView v, Context context) {

        // The first call inflates loading_icon and inserts it at index 1 of search_plate. Later
        // calls fade that view back in over 200 ms. This relies on loading_icon holding a view
        // with id search_progress_bar.
        if (v.findViewById(R.id.search_plate).findViewById(R.id.search_progress_bar) != null) {
            v.findViewById(R.id.search_plate).findViewById(R.id.search_progress_bar).animate().setDuration(200).alpha(1)
                    .start();
        } else {
            // On initialise une view avec la vue que l'on veut insérer.
            // LayoutInflater est le constructeur de Views.
            LayoutInflater li = LayoutInflater.from(context);
            View vi = li.inflate(R.layout.loading_icon, null);
            // On ajoute la View créée dans la zone de saisie de la recherche.
            ((ViewGroup) v.findViewById(R.id.search_plate)).addView(vi, 1);
        }
    }

    private void hideProgressBar(SearchView v) {
        // Fades to transparent but leaves the view in place, so showProgressBar can reuse it.
        if (v.findViewById(R.id.search_plate).findViewById(R.id.search_progress_bar) != null) {
            v.findViewById(R.id.search_plate).findViewById(R.id.search_progress_bar).animate().setDuration(200).alpha(0)
                    .start();
        }
    }

    private void setSearchPastDisplay() {
        // Scrolls the history to the top, refreshes its label and hides the results. The pending
        // progress indicator is faded out.
        searchListView.setSelection(0);
        searchManager.setLabelSearch();
        resultsearchListView.setVisibility(View.INVISIBLE);
        hideProgressBar(searchView);
    }

    private void setNoResultDisplay() {
        // Only the no-result label and image stay visible.
        searchListView.setVisibility(View.INVISIBLE);
        resultsearchListView.setVisibility(View.INVISIBLE);
        label_statutsearch.setVisibility(View.INVISIBLE);
        rl_statutsearch.setVisibility(View.INVISIBLE);
        fl_result_filter.setVisibility(View.INVISIBLE);
        label_statutsearchNone.setVisibility(View.VISIBLE);
        image_statutsearchNone.setVisibility(View.VISIBLE);
    }

    private void setResultDisplay(SearchView v) {
        // Shows the results, the status row and the filter button, and hides the history and the
        // no-result views.
        hideProgressBar(v);

        resultsearchListView.setVisibility(View.VISIBLE);
        searchListView.setVisibility(View.INVISIBLE);
        label_statutsearch.setVisibility(View.VISIBLE);
        rl_statutsearch.setVisibility(View.VISIBLE);
        fl_result_filter.setVisibility(View.VISIBLE);
        label_statutsearchNone.setVisibility(View.INVISIBLE);
        image_statutsearchNone.setVisibility(View.INVISIBLE);
        searchManager.setLabelSearchWithMessage(R.string.search_label_search, label_statutsearch);
    }

    private void setStartDisplay() {
        // Hides every list and label, which is the state before any search.
        searchListView.setVisibility(View.INVISIBLE);
        resultsearchListView.setVisibility(View.INVISIBLE);
        label_statutsearch.setVisibility(View.INVISIBLE);
        rl_statutsearch.setVisibility(View.INVISIBLE);
        fl_result_filter.setVisibility(View.INVISIBLE);
        label_statutsearchNone.setVisibility(View.INVISIBLE);
        image_statutsearchNone.setVisibility(View.INVISIBLE);
    }

    /**
     * Called when the field is cleared and after each parsed download, so each of those queries is
     * recorded.
     */
    private void addItemToList(Date key, Search item) {
        Log.v("QUERYSTRING", queryG);
        searchManager.addElement(item);
        adapter.notifyDataSetChanged();
    }

    private void loadProducts() {
        // Appends the next page of up to 20 from produits, starting at the current size. Example:
        // with 53 products and 20 shown, it adds 20 to 39, and the next call adds 40 to 52.
        int deb = results.size();
        try {
            JSONArray editeurs = resp.getJSONArray("editeurs");
            JSONArray plateformes = resp.getJSONArray("plateformes");
            JSONArray linksdlc = resp.getJSONArray("linksDLC");
            for (int i = deb; i < deb + 20 && i < produits.length(); i++) {
                results.add(new Produit(produits.getJSONObject(i), editeurs, plateformes, linksdlc));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((SearchResultsAdapter) resultsearchListView.getAdapter()).notifyDataSetChanged();
    }

    private void getProduit(String ref, final int position) {

        // The progress dialog is titled choix.getChoix(), or "Produit" when choix is null.
        UrlHelper.with(this).withProgressDialog(choix != null ? choix.getChoix() : "Produit", null)
                .getProductByRef(ref, this.getApplication(), new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    if (AldalioHelper.isJsonValid(resp.getJSONObject("error"))) {
                        JSONArray editeurs = resp.getJSONArray("editeurs");
                        JSONArray plateformes = resp.getJSONArray("plateformes");
                        JSONArray linksdlc = resp.getJSONArray("linksDLC");
                        JSONArray produits = resp.getJSONArray("produits");
                        // Only the first product of the reply is opened. An empty array opens
                        // nothing.
                        if (produits.length() > 0) {
                            Produit produit = new Produit(produits.getJSONObject(0), editeurs, plateformes, linksdlc);
                            Intent intent = new Intent(SearchManagerActivity.this, ProduitDetailActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("produit", produit);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            OpenLinkingHelper.Companion.sendSelectedProduct(getApplicationContext(), produit, position);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failure and finish do nothing here, so a failed lookup gives no feedback beyond what
            // UrlHelper shows.
            @Override
            public void onFailure(Throwable throwable) {

            }

            @Override
            public void onFinish() {

            }
        });

    }

    /**
     * Reads the activity's results field on every call, so it follows the list dlProducts swaps
     * in.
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
            // Every row reports id 0. Clicks are resolved by position in onItemClick.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(SearchManagerActivity.this);
            if (produits != null) {
                // Loads the next page when the row five from the end is drawn and more products
                // remain. Example: with 20 of 53 loaded, drawing row 15 adds 20 more, and the next
                // trigger is row 35.
                if (results.size() < produits.length() && position == results.size() - 5) {
                    loadProducts();
                }
            }
            // Rows are recycled, so every view below is set on both branches to avoid showing an
            // earlier product's state.
            if (convertView == null ) {
                convertView = inflater.inflate(R.layout.list_item_produit_search_result_v2, parent, false);
            }

            Produit produit = results.get(position);
            ImageView img = (ImageView) convertView.findViewById(R.id.jaquette);
            // Ion loads the cover into the row's image view.
            Ion.with(img).load(produit.getJaquetteUrl());

            if (((Aldalio) getApplication()).listeDesEnviesContainsProduit(produit)) {
                convertView.findViewById(R.id.favoriWrapper).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.favoriWrapper).setVisibility(View.INVISIBLE);
            }
            
            TextView occ = (TextView) convertView.findViewById(R.id.Occasion);
            TextView promo = (TextView) convertView.findViewById(R.id.Promotion);
            TextView baisse = (TextView) convertView.findViewById(R.id.Baisse);
            TextView bonus = (TextView) convertView.findViewById(R.id.Bonus);
            // OCCASION
            int i = 0;
            if (produit.getNeuf() == 0) { // Produit d'occaz
                occ.setVisibility(View.VISIBLE);
                i++;
            } else {
                occ.setVisibility(View.GONE);
            }
            // PROMO &&
            Log.d("SpecialType : ", "" + produit.getPrixSpecialType());
            if (produit.getPrixSpecialType().equals("Promo")) {
                promo.setVisibility(View.VISIBLE);
                i++;
            } else {
                promo.setVisibility(View.GONE);
            }
            //BONUS &&
            if (produit.isBonus()) {
                bonus.setVisibility(View.VISIBLE);
                i++;
            } else {
                bonus.setVisibility(View.GONE);
            }
            //BAISSE
            if (produit.getPrixSpecialType().equals("Baisse")) {
                baisse.setVisibility(View.VISIBLE);
                i++;
            } else {
                baisse.setVisibility(View.GONE);
            }
            // On non-tablets with more than two badges, Baisse or Promo is hidden. A product has
            // only one special type, so at most one of them was visible. Example: used, Promo and
            // bonus gives 3, and Promo is hidden.
            if (!AldalioHelper.isTablet(getBaseContext()) && i > 2) {
                if (produit.getPrixSpecialType().equals("Baisse")) {
                    baisse.setVisibility(View.GONE);
                } else if (produit.getPrixSpecialType().equals("Promo")) {
                    promo.setVisibility(View.GONE);
                }
            }
            TextView text = (TextView) convertView.findViewById(R.id.title);
            text.setText(produit.getTitre());
            if(produit.getGenre()!=null)
                ((TextView) convertView.findViewById(R.id.format)).setText(produit.getGenre().toString());
            else
                ((TextView) convertView.findViewById(R.id.format)).setText(produit.getFormat());
            ((TextView) convertView.findViewById(R.id.Console)).setText(produit.getPlateforme());
            String dateSortieTxt = produit.getDateDeSortieTxt();

            // Release dates are expected as dd/MM/yyyy; an unparsable text leaves dateSortie null.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date dateSortie = null;
            if (dateSortieTxt != null) {
                try {
                    dateSortie = simpleDateFormat.parse(dateSortieTxt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // If dateSortie is null, Date.after throws, the catch leaves sortiele as "", and the
            // date shows without a prefix.
            Date today = new Date();
            String sortiele = "";
            try {
                if (today.after(dateSortie)) {
                    sortiele = "Sortie le ";
                }
                if (today.before(dateSortie)) {
                    sortiele = "Sortie prévue le ";
                }
                // Runs last so the same calendar day overrides "Sortie le ". A release parsed to
                // midnight today is before now, yet it still shows "Sortie aujourd'hui ".
                if (simpleDateFormat.format(today).equals(simpleDateFormat.format(dateSortie))) {
                    sortiele = "Sortie aujourd'hui ";
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            // The date row depends only on the raw text being non-null, so an unparsable date is
            // still shown, just without a prefix.
            if (produit.getDateDeSortieTxt() != null) {
                ((TextView) convertView.findViewById(R.id.date)).setText(sortiele + produit.getDateDeSortieTxt());
                convertView.findViewById(R.id.date).setVisibility(View.VISIBLE);
            } else convertView.findViewById(R.id.date).setVisibility(View.GONE);

            TextView isAvailableText = (TextView) convertView.findViewById(R.id.isAvailable_text);
            LinearLayout isAvailableLinear = (LinearLayout) convertView.findViewById(R.id.isAvailable_linear);
            Log.d("produit : ", produit.getStockWeb() + " : " + produit.getStockMag());
            // Maps the four stock cases to the banner. Web stock without shop stock hides it
            // entirely.
            if (!produit.getStockWeb() && !produit.getStockMag()) {
                isAvailableLinear.setVisibility(View.VISIBLE);
                isAvailableText.setText("Produit non disponible actuellement");
            } else if (!produit.getStockWeb() && produit.getStockMag()) {
                isAvailableLinear.setVisibility(View.VISIBLE);
                isAvailableText.setText("Disponible uniquement en magasin");
            } else if (produit.getStockWeb() && !produit.getStockMag()) {
                isAvailableLinear.setVisibility(View.GONE);
            } else if (produit.getStockWeb() && produit.getStockMag()) {
                isAvailableLinear.setVisibility(View.VISIBLE);
                isAvailableText.setText("Disponible en magasin");
            }

            LinearLayout noteLL = ((LinearLayout) convertView.findViewById(R.id.ll_produit_search_result_note_redac));
            // Colours the first getNote() stars blue. The note layout needs at least that many
            // children, or getChildAt returns null. A recycled row's stars are cleared first.
            for (i = 0; i < noteLL.getChildCount(); i++) {
                ((ImageView) noteLL.getChildAt(i)).setImageDrawable(null);
            }
            for (i = 0; i < produit.getNote(); i++) {
                ImageView iv = ((ImageView) noteLL.getChildAt(i));
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_produit_detail_note_redac_blue));
            }
            // With a note of 0 no star is coloured and the whole row is hidden.
            if (produit.getNote() == 0) {
                noteLL.setVisibility(View.GONE);
            } else {
                noteLL.setVisibility(View.VISIBLE);
            }

            //ICI PRIX
            TextView tv_price = (TextView) convertView.findViewById(R.id.search_result_item_price);
            TextView tv_price_reduc = (TextView) convertView.findViewById(R.id.search_result_item_price_reduc);

            // A positive special price becomes the main price, with the sale price struck through
            // beside it. The else branch hides the struck view, so a strike flag left on a
            // recycled row is not seen.
            if (produit.getPrixSpecial() > 0) {
                tv_price.setText(PriceHelper.formatPriceForFrance(produit.getPrixSpecial()));
                tv_price_reduc.setText(PriceHelper.formatPriceForFrance(produit.getPrixVente()));
                tv_price_reduc.setPaintFlags(tv_price_reduc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                tv_price_reduc.setVisibility(View.VISIBLE);
            } else {
                tv_price.setText(PriceHelper.formatPriceForFrance(produit.getPrixVente()));
                tv_price_reduc.setVisibility(View.INVISIBLE);
            }

            TextView bonusview = (TextView) convertView.findViewById(R.id.tv_produit_search_result_bonus);
            // The bonus view may be absent from this layout. A bonus title of "null" is shown as
            // empty text.
            if (bonusview != null) {
                String bonusTitle = produit.getBonusTitle();
                bonusview.setText(!bonusTitle.equals("null") ? bonusTitle : "");
            }
            return convertView;
        }
    }

}
