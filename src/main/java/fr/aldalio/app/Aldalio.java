package fr.aldalio.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.aldalio.app.controller.MainActivityKT;
import fr.aldalio.app.helper.AdjustHelper;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.helper.LocalFileManagement;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.OpenLinkingHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.model.Magasin;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.model.product.ChoixCatalogue;
import fr.aldalio.app.model.product.Produit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Aldalio extends Application {
    private static Application instance;
    public static JSONObject stockConfig = null;
    public static boolean inAppSales = true;
    public static boolean dematAlertShown = false;
    public static int notificationId = 1;
    public static boolean adjustActive = false;
    public static boolean openLinkingActive = false;
    public List<Magasin> magasins = new LinkedList<>();
    public JSONObject json_filtres;
    public HashMap<String, List<String>> filtres;
    public List<Produit.Console> consolesPref = new ArrayList<>();
    public List<Produit.Genre> genresPref = new ArrayList<>();
    public Magasin magasinPref = new Magasin();
    public boolean isNotificationAllowed = true;
    public boolean isSoundAllowed = true;
    public boolean isVibrateAllowed = true;
    public boolean isLedAllowed = true;
    public boolean consolesModified = false;
    public boolean genresModified = false;
    public boolean magasinsPrefModified = false;
    /**
     * -1 is a value no real count can take.
     */
    public long fbLikes = -1;
    public int twitterFollowers = -1;
    private boolean nextLoginForBasketWithNoSyncButAddedOrDeleted = false;
    private boolean userIsOnTheBasket = false;
    private boolean userIsOnTheBasketAndPaying = false;
    private LinkedList<ChoixCatalogue> choices;
    private CompteClient compte;
    private BasketManager basketManager;
    /**
     * Held weakly so this Application, which outlives every activity, does not keep a destroyed
     * main activity in memory.
     */
    private WeakReference<MainActivityKT> mainActivityKTWeakReference;
    private List<Produit> listeDeSouhaits = new LinkedList<>();
    private int currentOrientation = -1;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Set before the lifecycle callbacks are registered, so getContext already works from
        // their first call.
        instance = this;

        registerActivityLifecycleCallbacks(new AppLifecycleTracker());

        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Analytics collection starts disabled; nothing is collected until something enables it.
        firebaseAnalytics.setAnalyticsCollectionEnabled(false);

        // The field starts at -1, so the startup orientation is recorded here.
        if (currentOrientation == -1) {
            Configuration config = getResources().getConfiguration();
            currentOrientation = config.orientation;
        }

    }

    public LinkedList<ChoixCatalogue> choicesGet() {
        return choices;
    }


    /**
     * Replaces the whole list; menu order from the JSON is kept, and a missing "menus" array
     * throws before anything is added.
     */
    private void parseCatalogue(JSONObject json_menu) throws JSONException {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        choices = new LinkedList<ChoixCatalogue>();
        JSONArray menus = json_menu.getJSONArray("menus");
        for (int i = 0; i < menus.length(); i++) {
            try {
                ChoixCatalogue choix = new ChoixCatalogue(menus.getJSONObject(i));
                choices.add(choix);
            } catch (IllegalArgumentException e) {
                // An entry that fails to parse is left out.
            }
        }
    }


    /**
     * Rebuilds the map from scratch; every key must hold an object with "menu.menus", each entry
     * having a "choix" string, or JSONException leaves the map partly filled. Entry order is kept
     * per key.
     */
    private void parseFiltres(JSONObject json_choix) throws JSONException {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        filtres = new HashMap<>();
        Iterator<String> iterator = json_choix.keys();
        while (iterator.hasNext()) {
            String simple_key = iterator.next();
            JSONObject json_simplefiltre = json_choix.getJSONObject(simple_key);
            List<String> values = new LinkedList<>();
            if (json_simplefiltre.has("choix")) {
                String value = json_simplefiltre.getString("choix");
            }
            JSONObject menu = json_simplefiltre.getJSONObject("menu");
            JSONArray menus = menu.getJSONArray("menus");
            for (int j = 0; j < menus.length(); j++) {
                JSONObject obj = menus.getJSONObject(j);
                values.add(obj.getString("choix"));
            }
            filtres.put(simple_key, values);
        }
    }

    public CompteClient compteClientGet() {
        return compte;
    }

    /**
     * Setting the account, including null on logout, always goes through the basket
     * reinitialisation.
     */
    public void compteClientSet(CompteClient compte) {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        this.compte = compte;

        basketManagerInit();
    }

    //To know if an user is connected
    public boolean userIsConnected() {
        return compte != null;
    }

    //To get the basketManager, initialising it first if needed
    public BasketManager basketManagerGet() {

        //If the basketManager has not been init
        if (basketManager == null) {

            basketManagerInit();
        }
        return basketManager;
    }

    //To init the basketManager
    public void basketManagerInit() {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        //If the basketManager has not been init
        if (basketManager == null) {

            basketManager = new BasketManager(Aldalio.getContext(), compte);
        }
        //Else we must to reinit the basketManager to synchronize it
        else if (compte == null || !(compte.getEmail() == null) && !compte.getEmail().equals("")) {

            basketManager.reinitBasketAndSynchronize(compte, nextLoginForBasketWithNoSyncButAddedOrDeleted);
        }
    }

    //To set the boolean value meaning if we must to synchronize the basketManager on the next login
    public void nextLoginForBasketWithNoSyncButAddedOrDeletedSet(boolean value) {
        this.nextLoginForBasketWithNoSyncButAddedOrDeleted = value;
    }

    //To get the boolean value meaning if we must to synchronize the basketManager on the next login
    public boolean nextLoginForBasketWithNoSyncButAddedOrDeletedGet() {
        return nextLoginForBasketWithNoSyncButAddedOrDeleted;
    }

    //To know if an user is on the basket pages
    public boolean userIsOnTheBasketGet() {
        return userIsOnTheBasket;
    }

    //To set if an user is on the basket pages or not
    public void userIsOnTheBasketOnlySet(boolean boolValue) {
        userIsOnTheBasket = boolValue;
    }

    //To know if an user is in the payment validation process
    public boolean userIsOnTheBasketAndPayingGet() {
        return userIsOnTheBasketAndPaying;
    }

    //To set if an user is in the payment validation process or not
    public void userIsOnTheBasketAndPayingSet(boolean boolValue) {
        userIsOnTheBasketAndPaying = boolValue;
    }

    //To update the value of the badge counter of the basket
    public void basketManagerSetBadge(String value) {

        // Does nothing when no main activity was registered or it has since been collected.
        if (mainActivityKTWeakReference == null) {
            return;
        }

        MainActivityKT mainActivityKT = mainActivityKTWeakReference.get();

        if (mainActivityKT == null) {
            return;
        }

        mainActivityKT.basketSetValueForBadge(value);
    }

    //To refresh the user informations on the account screen
    public void refreshCompteFragment() {

        if (mainActivityKTWeakReference == null) {
            return;
        }

        MainActivityKT mainActivityKT = mainActivityKTWeakReference.get();

        if (mainActivityKT == null) {
            return;
        }

        mainActivityKT.refreshCompteFragment();
    }

    //To get the current wish list of the user
    public List<Produit> listeDesEnviesGet() {
        return listeDeSouhaits;
    }

    //To set the current wish list of the user
    public void listeDesEnviesSet(List<Produit> value) {
        // Stores the given list itself, not a copy; a null value makes the add, remove and
        // contains methods throw.
        listeDeSouhaits = value;
    }

    //To remove a product from the wishlist
    public void listeDesEnviesRemoveProduct(Produit product) {
        // Matching relies on Produit.equals, as do add duplicates and contains.
        listeDeSouhaits.remove(product);
    }

    //To add a product to the wishlist
    public void listeDesEnviesAddProduct(Produit product) {
        listeDeSouhaits.add(product);
    }

    //To know if a product is already in the wishlist
    public boolean listeDesEnviesContainsProduit(Produit product) {
        return listeDeSouhaits.contains(product);
    }

    /**
     * Throws NullPointerException if called before onCreate has set instance.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public void mainActivityKTWeakReferenceSet(MainActivityKT value) {
        this.mainActivityKTWeakReference = new WeakReference<>(value);
    }

    /**
     * Each call registers another callback set, so calling it twice would forward every resume and
     * pause to Adjust twice.
     */
    public void adjustSetup() {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        //Call the method from the helper to instantiate Adjust
        AdjustHelper.setupOnLaunch(this);
        //Register the lifecycle callbacks forwarding resume/pause to Adjust
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    public void openLinkingSetup() {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        //Call the method from the helper to init Open Linking
        OpenLinkingHelper.Companion.setupOnLaunch(this);
    }

    /**
     * Throws JSONException if the file text is not valid JSON, or if "choix" lacks "catalogue" or
     * "filtresDef". When "choix" is absent, json_filtres keeps the value from an earlier call and
     * that is parsed again.
     */
    public void manageCatalogueJSON() throws JSONException {

        String choix = LocalFileManagement.Companion.readFromFile("choix_catalogue.json", this);
        JSONObject jsonObject = new JSONObject(choix);

        JSONObject json_catalogue = null;

        if (jsonObject.has("choix")) {
            JSONObject json_choix = jsonObject.getJSONObject("choix");
            json_catalogue = json_choix.getJSONObject("catalogue");
            json_filtres = json_choix.getJSONObject("filtresDef");
        }

        if (json_catalogue != null) {
            this.parseCatalogue(json_catalogue);
        }

        if (json_filtres != null) {
            this.parseFiltres(json_filtres);
        }
    }

    /**
     * Static so it keeps no reference to the Application; only resume and pause are forwarded, the
     * other events are ignored.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {

            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {

            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    }
}
