/*
 * Finds which stores hold a product and lists them: it locates the user to choose nearby stores,
 * then asks the server for stock in those stores. onResume connects location services only while
 * no stock has been merged. On connection, MagasinsDistanceTask sets each store's distance, sorts
 * the application's store list and applies the preferred-store reordering; its onPostExecute then
 * picks stores within a configured radius and calls getStocksForMagasins. A failed connection
 * falls back to initStocks instead. Responses are merged into the public static stocks list, which
 * other classes can read directly or through getStockForMagasin, and the title then shows the
 * store count.
 */
package fr.aldalio.app.controller.catalogue;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpClient;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.magasins.MagasinDetailActivity;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.helper.location.LocationServiceObserver;
import fr.aldalio.app.helper.location.LocationsServices;
import fr.aldalio.app.model.Magasin;
import fr.aldalio.app.model.product.Produit;

import io.fabric.sdk.android.Fabric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProduitStocks extends BasicAppCompatActivityNotOnTopHierarchyActivity implements LocationServiceObserver {

    /**
     * These are static, so every instance shares them. onCreate replaces both with fresh lists or
     * with copies restored from the bundle.
     */
    public static List<Magasin> magasinsWithStock;
    public static List<HashMap<String, String>> stocks;
    /**
     * "produit_panier_select_shop" changes the title and which stores are kept. The value is also
     * the key passed to AldalioHelper.getStockConfig.
     */
    public String configTitle = "produit_stocks";
    /**
     * The product reference sent with every stock request.
     */
    private String ref;
    private boolean lsIsConnected;
    private LocationsServices ls;
    private ProduitStocksListFragment list;
    private boolean alertFired;
    private Produit produit;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_produit_stocks);

        setTitle("");
        onCreateBackButton();

        if (savedInstanceState != null) {

            // After recreation the fragment manager has already restored the list fragment, so it
            // is found by tag here; setView then only reattaches it.
            list = (ProduitStocksListFragment) getSupportFragmentManager().findFragmentByTag("magasinsListFrag");
            ref = savedInstanceState.getString("ref");
            alertFired = savedInstanceState.getBoolean("alertFired");
            // The saved copies replace the static lists, so onResume sees a non-empty stocks list
            // and skips a new location lookup.
            stocks = (List<HashMap<String, String>>) savedInstanceState.getSerializable("stocks");
            magasinsWithStock = (List<Magasin>) savedInstanceState.getSerializable("magasinsWithStock");

        } else {

            // ref is read from the launch intent only on first creation; after that the bundle
            // carries it.
            ref = getIntent().getStringExtra("stocksIntentKey");
            alertFired = false;
            stocks = new ArrayList<>();
            magasinsWithStock = new LinkedList<>();

        }

        // The default "produit_stocks" is kept when no extra is given.
        if (getIntent().getStringExtra("configTitle") != null) {
            configTitle = getIntent().getStringExtra("configTitle");
        }

        produit = (Produit) getIntent().getSerializableExtra("produit");
        Log.d("produit : ", "" + produit);

        // Only onLocationServiceConnected sets this to true.
        lsIsConnected = false;
        setView();

        if (AldalioHelper.isInDevelopmentMode()){
            Fabric.with(this, new Crashlytics());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty stocks list means no response has been merged yet, so the location lookup
        // restarts on each resume until results arrive. Once results exist, only the title is
        // refreshed.
        if (stocks.size() == 0) {
            ls = new LocationsServices(this);
            ls.setLocationServicesObserver(this);
            ls.connect();
        } else {
            setCustomTitle();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location services are released on pause. ls is already null if the task or the failure
        // handler disconnected it first.
        if (ls != null) {
            ls.disconect();
            lsIsConnected = false;
            ls = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // These keys match the ones onCreate reads back. The lists are cast to Serializable so
            // they can be stored in the bundle.
            outState.putString("ref", ref);
            outState.putBoolean("alertFired", alertFired);
            outState.putSerializable("stocks", (Serializable) stocks);
            outState.putSerializable("magasinsWithStock", (Serializable) magasinsWithStock);

            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_produits_stocks, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_produits_stocks_mag_map:
                startMapActivity();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startMapActivity(){
        Intent i = new Intent(getApplicationContext(), ProduitStocksMap.class);
        startActivity(i);
    }

    private void setCustomTitle() {
        // Example: 1 result gives "1 magasin", 3 results give "3 magasins", and 0 gives "0
        // magasin".
        String newTitleStock = "";

        //Set shop nb for title

        newTitleStock = stocks.size() > 1 ? stocks.size() + " magasins" : stocks.size() + " magasin";

        //Vérifie l'appel de classe
        if (configTitle.equals("produit_panier_select_shop")) {
            // In cart-selection mode a fixed title replaces the count.
            setTitle("Choix du magasin");
        } else {
            setTitle(newTitleStock);
        }
    }

    public void showMagasinDialog(final Magasin magasin) {

        // From API 21, Call is the negative button and Cancel the neutral one; below 21 those two
        // swap. The store sheet stays the positive button in both cases.
        if (Build.VERSION.SDK_INT >= 21) {
            AlertDialog alertDialog = new AlertDialog.Builder(ProduitStocks.this)
                    .setTitle(magasin.getNom())
                    .setNegativeButton("Appeler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // ACTION_DIAL only opens the dialer with the formatted number; the
                            // user still places the call.
                            if (AldalioHelper.cantCall(ProduitStocks.this)) {
                                AldalioHelper.showCallError(ProduitStocks.this);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AldalioHelper.formatTel(magasin.getTel())));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ProduitStocks.this.startActivity(intent);
                            }
                        }
                    })
                    .setNeutralButton("Annuler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton("Fiche Magasin", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MagasinDetailActivity.startMagasinDetail(magasin, ProduitStocks.this);
                        }
                    }).create();
            alertDialog.show();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(ProduitStocks.this)
                    .setTitle(magasin.getNom())
                    .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setNeutralButton("Appeler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            if (AldalioHelper.cantCall(ProduitStocks.this)) {
                                AldalioHelper.showCallError(ProduitStocks.this);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AldalioHelper.formatTel(magasin.getTel())));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ProduitStocks.this.startActivity(intent);
                            }
                        }
                    })
                    .setPositiveButton("Fiche Magasin", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MagasinDetailActivity.startMagasinDetail(magasin, ProduitStocks.this);
                        }
                    }).create();
            alertDialog.show();
        }

    }

    /**
     * Linear search over stocks by store id. It returns the first match's "availability" value, or
     * null when the store is not listed. The merge below also uses it as a duplicate check.
     */
    public static String getStockForMagasin(String id) {
        for (HashMap<String, String> m : stocks) {
            if (id.equals(m.get("id"))) {
                return m.get("availability");
            }
        }
        return null;
    }

    /**
     * Fallback when location fails: the first 16 stores in app list order, with no distance
     * filter. Fewer stores are used when the list holds fewer than 16.
     */
    private void initStocks() {
        List<Magasin> subMagasins = new LinkedList<Magasin>();
        for (int i = 0; i < 16 && i < ((Aldalio) getApplication()).magasins.size(); i++) {
            subMagasins.add(((Aldalio) getApplication()).magasins.get(i));
        }

        getStocksForMagasins(subMagasins, "init");
    }

    /**
     * Sends one stock request for ref and the given stores. Both calls in this class pass the
     * action "init"; a "tap" action keeps every entry, even in cart-selection mode.
     */
    public void getStocksForMagasins(List<Magasin> magasins, final String action) {

        UrlHelper.with(this).getStocks(ref, magasins, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    Log.d("action : ", action);

                    // Entries are merged only when isJsonValid accepts the "error" object. A
                    // missing "error" or "magasins" key throws before any entry is added, and the
                    // catch below leaves stocks unchanged.
                    if (AldalioHelper.isJsonValid(jsonResponse.getJSONObject("error"))) {
                        JSONArray jsonMagasins = jsonResponse.getJSONArray("magasins");

                        for (int i = 0; i < jsonMagasins.length(); i++) {
                            HashMap<String, String> map = new HashMap<String, String>();

                            // Get id for each variable :
                            map.put("id", jsonMagasins.getJSONObject(i).getString("id"));
                            map.put("availability", jsonMagasins.getJSONObject(i).getString("availability"));
                            // Stores already in stocks are skipped, so repeated requests never
                            // list a store twice, and the first availability recorded is kept.
                            if (getStockForMagasin(map.get("id")) != null) {
                                continue;
                            }

                            // On first load while choosing a shop for the cart, keep only shops with stock
                            if (configTitle.equals("produit_panier_select_shop") && action.equals("init")) {
                                // Only the exact string "yes" counts as in stock here; on an
                                // "init" load in cart mode, any other value drops the store.
                                if (jsonMagasins.getJSONObject(i).getString("availability").equals("yes")) {
                                    stocks.add(map);
                                }
                            } else if (configTitle.equals("produit_panier_select_shop") && action.equals("tap")) {
                                // A "tap" in cart mode keeps the entry whatever its availability.
                                stocks.add(map);
                            } else if (!configTitle.equals("produit_panier_select_shop")) {
                                // Outside cart mode every new entry is kept. In cart mode, an
                                // action other than "init" or "tap" adds nothing.
                                stocks.add(map);
                            }
                        }
                        // The title shows the merged total; for example, two new stores added to
                        // an empty list give "2 magasins".
                        setCustomTitle();


                        // The refresh is posted with runOnUiThread, which just calls run() on the
                        // Thread object, so no extra thread starts.
                        if(list != null){
                            runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    list.notifyDataSetChanged();
                                }
                            }));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures change nothing, so stocks stays empty and the next onResume starts the
            // lookup again.
            @Override
            public void onFailure(Throwable throwable) {

            }

            @Override
            public void onFinish() {

            }
        });

    }

    /**
     * On first creation, adds the list fragment under the tag "magasinsListFrag" and keeps it in
     * list. When that tag already exists, it only attaches the fragment, and list comes from the
     * lookup in onCreate.
     */
    private void setView() {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment;

        fragment = getSupportFragmentManager().findFragmentByTag("magasinsListFrag");

        if (fragment == null) {
            Log.d("list", "changeFragment null");
            fragment = new ProduitStocksListFragment();
            ft.add(R.id.fl_stocks, fragment, "magasinsListFrag");
            list = (ProduitStocksListFragment) fragment;
        } else {
            Log.d("list", "changeFragment not null");
            ft.attach(fragment);
        }

        ft.commit();

    }

    @Override
    public void onLocationServiceConnected() {
        lsIsConnected = true;
        // Distances and sorting are computed off the UI thread; the stock request starts in
        // onPostExecute.
        new MagasinsDistanceTask().execute();
    }

    @Override
    public void onConnectionFailed() {
        lsIsConnected = false;
        // Releases the client, then loads the fallback stores so the screen still gets results.
        ls.disconect();
        ls = null;
        Log.d("ls", "onConnectionFailed");
        initStocks();
    }

    @Override
    public void onProvidersControlsFailed() {
    }

    @SuppressLint("StaticFieldLeak")
    class MagasinsDistanceTask extends AsyncTask<Void, Void, Void> {
        Location current;

        @Override
        protected void onPreExecute() {
            if (lsIsConnected) {
                // current stays null when not connected or when no location is known.
                // doInBackground then skips the distances but still sorts.
                current = AldalioHelper.getUserLocation();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            if (current != null) {
                for (Magasin magasin : ((Aldalio) getApplication()).magasins) {
                    // distanceBetween writes the distance in metres into index 0.
                    float[] resultDistance = new float[1];
                    Location.distanceBetween(current.getLatitude(), current.getLongitude(), magasin.getLat(), magasin.getLng(), resultDistance);
                    magasin.setDistance(resultDistance[0]);
                }

                // An empty id counts as no preferred store.
                if (((Aldalio) getApplication()).magasinPref != null && ((Aldalio) getApplication()).magasinPref.getId().length() > 0) {
                    float[] resultDistance = new float[1];
                    Location.distanceBetween(current.getLatitude(), current.getLongitude(), ((Aldalio) getApplication()).magasinPref.getLat(), ((Aldalio) getApplication()).magasinPref.getLng(), resultDistance);
                    ((Aldalio) getApplication()).magasinPref.setDistance(resultDistance[0]);
                }
            }

            try {
                // Sorts the shared application list in place by Magasin's own ordering. Any
                // exception from the sort is ignored.
                Collections.sort(((Aldalio) getApplication()).magasins);
            } catch (Exception e) {

            }

            if (((Aldalio) getApplication()).magasinPref != null && ((Aldalio) getApplication()).magasinPref.getId().length() > 0) {
                // Applied after the sort so that the sort does not undo it.
                AldalioHelper.reorderMagasinsList(((Aldalio) getApplication()).magasinPref, ((Aldalio) getApplication()).magasins);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Location is needed once per lookup, so the client is released as soon as distances
            // are set.
            if (ls != null) {
                ls.disconect();
                lsIsConnected = false;
                ls = null;
            }

            // Stocks are requested only while none have been merged.
            if (stocks.size() == 0) {

                // The special price is used unless it is 0; for example, special 0 and sale 49.9
                // give 49.9. The value is only logged, and produit must have been passed in the
                // intent.
                Double priceFinal = (produit.getPrixSpecial() == 0) ? produit.getPrixVente() : produit.getPrixSpecial();
                AsyncHttpClient.log.v("addtocart", "" + priceFinal + produit.getPrixSpecial() + " " + produit.getPrixVente());
                List<Magasin> subMagasins = new LinkedList<Magasin>(); // Magasins à tester

                int distance = AldalioHelper.getStockConfig(configTitle, "distance");
                int nbMax = AldalioHelper.getStockConfig(configTitle, "nb_magasins_max");

                // A config value of 0 is replaced by the defaults below.
                if (distance == 0) {
                    distance = 30000; //rayon de recherche
                }

                if (nbMax == 0) {
                    nbMax = 16; // nb de magasins à trouver
                }

                Log.d("Config :", " distance : " + distance + " nb_magasins_max : " + nbMax);

                List<Magasin> magasins = ((Aldalio) getApplication()).magasins;
                Magasin magasinPref = ((Aldalio) getApplication()).magasinPref;

                if (!magasins.isEmpty()){
                    // Only the first nbMax stores of the sorted list are checked. Each is kept if
                    // it is closer than distance or if it is the preferred store. Example with the
                    // defaults: a store 12000 m away is kept, and one 45000 m away is dropped
                    // unless it is the preferred store.
                    for (int i = 0; i < nbMax && i < magasins.size(); i++) {
                        Magasin m = magasins.get(i);

                        if (m.getDistance() < distance) { // rayon de recherche
                            subMagasins.add(m);
                        } else if (magasinPref != null && magasinPref.getId().length() > 0) {
                            if (m.getId().equals(magasinPref.getId())) {
                                subMagasins.add(m);
                            }
                        }
                    }
                }

                // subMagasins can be empty, for example with no store in range and no preference,
                // and the request is sent anyway.
                getStocksForMagasins(subMagasins, "init");
            }
        }
    }

}
