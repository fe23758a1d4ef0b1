/*
 * Runs the app's launch sequence: while a splash video plays, it finds a user location, calls the
 * server's bonjour endpoint, refreshes the catalogue and shop data when needed, loads the customer
 * account and then opens the main screen. Deep-link data from the launching intent is read in
 * onCreate and passed to the main screen as extras. Progress is tracked by four boolean flags
 * shared between callbacks. The catalogue and shops must both be done before the account step
 * starts, and the account and the video (finished or failed) must both be done before
 * showMainActivity runs. Push registration is started from the account step and keeps its ID in
 * its own preferences file.
 */
package fr.aldalio.app.controller.splashscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.MyConstants;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.MainActivityKT;
import fr.aldalio.app.helper.AKLocationService;
import fr.aldalio.app.helper.AKLocationServiceGetLocationObserver;
import fr.aldalio.app.helper.AdjustHelper;
import fr.aldalio.app.helper.JSONHelper;
import fr.aldalio.app.helper.LocalFileManagement;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.AldalioHelperKT;
import fr.aldalio.app.helper.RessourcesManager;
import fr.aldalio.app.helper.StorageHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.Magasin;
import fr.aldalio.app.model.account.CompteClient;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own video listener: onCompletion and onError both lead to animationDone, which is
 * one of the two gates that must pass before the main screen opens.
 */
public class SplashScreenActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Plays the splash video. showLoading hides it in favour of ivLoading once the video ends or
     * fails, or when the main screen is about to start.
     */
    private VideoView playerView;

    /**
     * Set by accountDone. Together with animationOK it gates showMainActivity in
     * accountAndAnimationAreOK.
     */
    private boolean accountOK = false;
    /**
     * Set by shopsDone, or by MagasinsDistanceTask.onPostExecute when distances are computed in
     * the background. Together with catalogueOK it gates updateAccount.
     */
    private boolean shopsOK = false;
    /**
     * Set by catalogueDone, whether the catalogue was refreshed, left as is, or failed to load.
     */
    private boolean catalogueOK = false;
    /**
     * Set by animationDone after the splash video completes or reports an error.
     */
    private boolean animationOK = false;

    /**
     * True when a location is available, either from the location service or from the preferred
     * shop's coordinates. It decides whether bonjour receives a location and whether shop
     * distances are computed.
     */
    private boolean locationServicesAreConnected = false;

    /**
     * Stored credentials read by updateAccount from the comptePrefs file. They are kept as fields
     * so that getCompteClient can send them and the code-7 branch can reuse them to disconnect.
     */
    private String megacarte,nom,dob,cp,email,password,fb;

    private ImageView ivLoading;

    /**
     * JSON key in the bonjour response. The same string is used to test the key and read its
     * value.
     */
    public static String keyOpenLinkingActive = "openLinkingActive";
    /**
     * JSON key in the bonjour response that controls the Adjust setup step.
     */
    public static String keyAdjustActive = "adjustActive";
    /**
     * Registration ID read from the gcm preferences by getRegistrationId, or filled by
     * registerInBackground on its worker thread.
     */
    String regid;
    /**
     * Messaging instance created in registerPush. registerInBackground creates it again if it is
     * still null.
     */
    GoogleCloudMessaging gcm;

    //Scheme
    private Bundle urlSchemeDatas;

    /**
     * Sets up crash reporting and the views, drops a duplicate launcher start, captures deep-link
     * data, resets the shop list and starts the location lookup that drives the rest of the launch
     * chain. The video itself is started later, in onResume.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        // Crash reporting is started only outside development mode, so builds in development mode
        // send no reports.
        if (!AldalioHelper.isInDevelopmentMode()) {
            Fabric.with(this, new Crashlytics());
        }

        setContentView(R.layout.activity_splash);

        playerView = (VideoView) findViewById(R.id.activity_splash_player);
        ivLoading = (ImageView) findViewById(R.id.iv_loading);

        // Puts the video surface above the window so the video shows over the layout. This is why
        // showLoading must set the player to GONE for the loading image to be seen.
        playerView.setZOrderOnTop(true);

        // setStatusBarColor needs API 21 or later, so older devices keep their default status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.WHITE);
        }

        // When the launcher starts the app while its task already holds other activities, this
        // instance is finished instead of adding a second launch sequence on top. The return skips
        // the deep-link parsing and the location start.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.w("Aldalio", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        // On récupère les valeurs des extras envoyés lors de l’utilisation de notre URL Scheme
        if(getIntent().hasExtra("urlSchemeAction")) {
            // The extras come from another component that has already split the deep link into an
            // action and a value. They are copied as they are.
            urlSchemeDatas = new Bundle();
            urlSchemeDatas.putString("urlSchemeAction", getIntent().getStringExtra("urlSchemeAction"));
            urlSchemeDatas.putString("urlSchemeValue", getIntent().getStringExtra("urlSchemeValue"));
        } else if(getIntent().getData() != null) {
            // parsing les éventuelles données transmises par l’utilisation de l’url scheme
            Uri uri = getIntent().getData();

            // Links on the host tested here only carry a product reference in the last path
            // segment. Other hosts use the action and value query parameters.
            if(uri.getHost().equals("3vum.adj.st")) {
                String uriLastPathSegment = uri.getLastPathSegment();

                // The segment must be longer than five characters, and only its first five are
                // kept. Example: "12345-red-shoe" becomes "12345", which is all digits, so
                // showProduct is set with value "12345". "12345" on its own (length 5) or "ab123x"
                // is ignored and urlSchemeDatas stays null.
                if(uriLastPathSegment != null && uriLastPathSegment.length() > 5) {
                    uriLastPathSegment = uriLastPathSegment.substring(0, 5);

                    if(uriLastPathSegment.matches("[0-9]+")) {
                        urlSchemeDatas = new Bundle();
                        urlSchemeDatas.putString("urlSchemeAction", "showProduct");
                        urlSchemeDatas.putString("urlSchemeValue", uriLastPathSegment);

                    }
                }


                // The URI is passed to the Adjust helper whether or not a product number was
                // found.
                AdjustHelper.appWillOpenUrl(uri);
            } else {
                Log.d("scheme", "getData : " + uri.toString());
                Log.d("scheme", "Action : " + uri.getQueryParameter("action"));
                Log.d("scheme", "value : " + uri.getQueryParameter("value"));

                // Either query parameter may be missing, in which case its extra is stored as
                // null.
                urlSchemeDatas = new Bundle();
                urlSchemeDatas.putString("urlSchemeAction", uri.getQueryParameter("action"));
                urlSchemeDatas.putString("urlSchemeValue", uri.getQueryParameter("value"));
            }
        } else {
            // Ensures showMainActivity adds no deep-link extras when the intent has neither scheme
            // extras nor data.
            urlSchemeDatas = null;
        }

        ((Aldalio) getApplication()).magasins = new LinkedList<>();

        // This is the only starting point of the data chain: either location callback calls
        // callBonjour, which leads on to the catalogue, shops and account steps.
        startLocationServices();

    }


    /**
     * Only defers to the superclass. The new intent is not parsed, so getIntent() still returns
     * the launching intent and urlSchemeDatas keeps its onCreate value.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * The video is (re)started on every resume, not only on the first one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initPlayer();
    }

    /**
     * Affiche l'écran d'erreur standard
     */
    private void showErrorActivity(){
        // Shows the generic no-connection error screen with texts from resources. finish() is not
        // called, so this activity stays under it in the back stack.
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        Intent errorIntent = new Intent(SplashScreenActivity.this, ErrorActivity.class);
        errorIntent.putExtra("errorTitle", getResources().getString(R.string.error_launch_no_connexion_title));
        errorIntent.putExtra("message", getResources().getString(R.string.error_launch_no_connexion_msg));
        errorIntent.putExtra("errorBtn", getResources().getString(R.string.error_launch_no_connexion_btn));
        startActivity(errorIntent);
    }

    /**
     * Contacts the server's bonjour endpoint. The response decides whether the launch goes on to
     * the data refresh, shows a blocking error screen, or asks for confirmation first.
     */
    private void callBonjour(){
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());

        //Si la localisation est activé et localisation connu, on récupère les coordonnee gps
        Location location = null;
        // A location is sent only when one was obtained. Otherwise bonjour is called with null.
        if (locationServicesAreConnected && AldalioHelper.getUserLocation() != null) {
            location = AldalioHelper.getUserLocation();
        }

        // Exactly one of the listener paths below moves the launch forward: the valid and
        // non-blocking error branches call updateCatalogueAndMagasins, while parse errors, code 11
        // and network failure stop the chain at an error screen.
        UrlHelper.with(SplashScreenActivity.this).bonjour(location, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String response) {

                Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
                try {

                    JSONObject jObject = new JSONObject(response);
                    // getJSONObject throws when "error" is missing, which ends up in the
                    // JSONException branch and the error screen.
                    JSONObject jsonObjectError = jObject.getJSONObject("error");

                    if (AldalioHelper.isJsonValid(jObject.getJSONObject("error"))) {


                        int catalogueVersion = MyConstants.VERSION_DEFAULT_VALUE;
                        int magasinsVersion = MyConstants.VERSION_DEFAULT_VALUE;

                        ((Aldalio) getApplication()).fbLikes = jObject.getInt("fbFans");
                        ((Aldalio) getApplication()).twitterFollowers = jObject.getInt("twitterFollowers");

//                        Activate openLinking datas
                        if(JSONHelper.controlItem(jObject, keyOpenLinkingActive)) {
                            // Only a real JSON boolean is accepted. For example, the string "true"
                            // is ignored and the static flag keeps its previous value.
                            if(jObject.get(keyOpenLinkingActive) instanceof Boolean) {
                                Aldalio.openLinkingActive = JSONHelper.getBoolean(jObject, keyOpenLinkingActive);
                            }
                        }

                        // The setup runs whenever the static flag is true, including a value left
                        // from an earlier response when this one had no usable key.
                        if(Aldalio.openLinkingActive) {
                            ((Aldalio) getApplication()).openLinkingSetup();
                        }

//                        Activate Adjust datas
                        if(JSONHelper.controlItem(jObject, keyAdjustActive)) {
                            if(jObject.get(keyAdjustActive) instanceof Boolean) {
                                Aldalio.adjustActive = JSONHelper.getBoolean(jObject, keyAdjustActive);
                            }
                        }

                        // Same pattern as openLinking: Adjust setup depends on the static flag
                        // after the optional update above.
                        if(Aldalio.adjustActive) {
                            ((Aldalio) getApplication()).adjustSetup();
                        }

                            // Without "configuration", both versions stay at VERSION_DEFAULT_VALUE
                            // and are passed on like that. When it is present, both "catalogue"
                            // and "magasins" sub-objects must exist or a JSONException follows.
                            if (jObject.has("configuration")) {
                                JSONObject jLinks = jObject.getJSONObject("configuration");
                                Aldalio.stockConfig = jLinks;
                                JSONObject stockObject = jLinks.getJSONObject("catalogue");
                                JSONObject magasinsObject = jLinks.getJSONObject("magasins");

                                catalogueVersion = JSONHelper.getInt(stockObject, "version");
                                magasinsVersion = JSONHelper.getInt(magasinsObject, "version");
//                                On active la vente inapp automatiquement si la clé existe dans les infos configuration
                                if(JSONHelper.controlItem(jLinks, "inAppSales")) {
                                    // In-app sales are changed only when the key exists. Otherwise
                                    // the static flag keeps its current value.
                                    Aldalio.inAppSales = JSONHelper.getBoolean(jLinks, "inAppSales");
                                }
                            }

                            // Hands the server's versions to the refresh step, which compares them
                            // with the locally stored versions.
                            updateCatalogueAndMagasins(catalogueVersion, magasinsVersion);
                    }else if (jsonObjectError.getInt("code") == 11){

                        // Code 11 is a blocking error: the error screen is shown with
                        // server-supplied title, text, link and button label, and no refresh is
                        // started, so the launch chain stops here.
                        Intent erreurIntent = new Intent(SplashScreenActivity.this, ErrorActivity.class);
                        erreurIntent.putExtra("errorTitle", jsonObjectError.getString("message"));
                        erreurIntent.putExtra("message", jObject.getString("texte"));
                        erreurIntent.putExtra("errorUrl", jObject.getString("onClickURL"));
                        erreurIntent.putExtra("errorBtn", jObject.getString("buttonTitle"));
                        startActivity(erreurIntent);

                    }else if (jsonObjectError.getInt("code") == 17){

                        // Code 17 shows a dialog that cannot be dismissed. Its only button
                        // continues the launch, passing -1 for both versions.
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(SplashScreenActivity.this);
                        AlertDialog alert = builder1.create();
                        alert.setTitle(jsonObjectError.getString("message"));
                        alert.setMessage(jObject.getString("texte"));
                        alert.setCancelable(false);
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, jObject.getString("buttonTitle"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // -1 stands in for both server versions. What it triggers depends
                                // on the needsToUpdate helpers.
                                updateCatalogueAndMagasins(-1, -1);
                            }
                        });
                        alert.show();

                    }else{
                        // Any other error code continues the launch the same way as code 17,
                        // without asking the user.
                        updateCatalogueAndMagasins(-1, -1);
                    }

                } catch (JSONException e) {
                    // A malformed or incomplete response shows the generic error screen and does
                    // not continue the chain.
                    Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
                    e.printStackTrace();
                    showErrorActivity();

                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
                // A network failure also ends at the generic error screen.
                showErrorActivity();
            }

            @Override
            public void onFinish() {
                Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
            }
        });
    }

    /**
     * Decides separately for the catalogue and for the shops whether to download fresh data or use
     * local data. Each branch ends in catalogueDone or shopsDone, and the second one to finish
     * starts the account step. When neither needs an update, catalogueDone runs and then shopsDone
     * runs within this call.
     */
    private void updateCatalogueAndMagasins(int catalogueVersion, int magasinsVersion){
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        SharedPreferences prefs = getSharedPreferences("MY_PREFS", MODE_PRIVATE);
        int localCatalogueVersion = prefs.getInt("PREFS_CATALOGUE_VERSION", MyConstants.VERSION_DEFAULT_VALUE);
        int localMagasinsVersion = prefs.getInt("PREFS_MAGASINS_VERSION", MyConstants.VERSION_DEFAULT_VALUE);


        // Both stored versions still at their default means nothing was ever saved, so this is
        // treated as the first launch and the bundled files are copied before the version checks
        // read them.
        if (localMagasinsVersion == MyConstants.VERSION_DEFAULT_VALUE && localCatalogueVersion == MyConstants.VERSION_DEFAULT_VALUE){
//            première ouverture de l'appli. copier les fichiers json local du bundle vers le dossier adequat
            Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName() + " first launch, copy files from bundle to local directory");
            copyBundleFilesToLocalDirectory();
        }else{
            Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName() + " - Catalogue local version : " + localCatalogueVersion);
            Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName() + " - Magasins local version : " + localMagasinsVersion);
        }

        // The check receives the server version and this activity's context. The local comparison
        // happens inside the helper.
        if (AldalioHelperKT.Companion.catalogueNeedsToUpdate(catalogueVersion, this)){
            updateCatalogueFromServer();
        }else{
            catalogueDone();
        }

        if (AldalioHelperKT.Companion.magasinsNeedsToUpdate(magasinsVersion, this)){
            updateMagasinsFromServer();
        }else{
            shopsDone();
        }

    }

    /**
     * Fills the local shop data and then the local catalogue data from the app bundle, so that
     * later reads find files and stored versions on the first launch.
     */
    private void copyBundleFilesToLocalDirectory(){
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());

        AldalioHelperKT.Companion.magasinsLocalFirstOpeningToFillLocalVersion(this);
        AldalioHelperKT.Companion.catalogueLocalFirstOpeningToFillLocalVersion(this);

    }

    private void updateCatalogueFromServer(){
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());

        // When offline, the download is skipped and the existing local catalogue is used through
        // catalogueDone.
        if (AldalioHelper.isOnline(this)) {
            getCatalogue();
        }else{
            catalogueDone();
        }
    }

    private void updateMagasinsFromServer(){
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());

        // When offline, shopsDone reads the existing local magasins.json instead.
        if (AldalioHelper.isOnline(this)) {
            getMagasins();
        }else{
            shopsDone();
        }
    }

    /**
     * Runs only after both the catalogue and the shops are done, so the shop list passed to
     * CompteClient is already filled. It always ends in accountDone, either directly or from
     * getCompteClient's onFinish.
     */
    private void updateAccount() {
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());

        // Push registration starts here and runs on its own. Its result does not gate the launch.
        registerPush();

        boolean isAccount = false;

        SharedPreferences sharedPreferences = getSharedPreferences("comptePrefs", MODE_PRIVATE);
        megacarte = sharedPreferences.getString("prefMegacarte", null);
        nom = sharedPreferences.getString("prefNom", null);
        dob = sharedPreferences.getString("prefDOB", null);
        cp = sharedPreferences.getString("prefCP", null);
        email = sharedPreferences.getString("prefEmail", null);
        password = sharedPreferences.getString("prefPassword", null);
        fb = sharedPreferences.getString("prefFacebook", null);

        // An account is assumed if any of three credential sets is complete. Example: email and
        // password stored but megacarte null gives true, while megacarte, nom and dob without cp,
        // and no email, gives false.
        if ((megacarte != null && nom != null && dob != null && cp != null) || (email != null && password != null) || (email != null && fb != null)) {
            isAccount = true;
        }

        // Local data is loaded before the network check, so offline launches still have it.
        AldalioHelper.loadDatas(this);

        if (AldalioHelper.isOnline(this)) {

            if (isAccount) {
                // METHODE INFOS COMPTE
                getCompteClient();
            } else {
                ((Aldalio) getApplication()).basketManagerInit();
                accountDone();
            }
        } else {
            accountDone();
        }

    }

    /**
     * Falls back to the preferred shop's coordinates when the device location is not available. On
     * success it has the side effect of marking location as connected and storing that location as
     * the user location.
     */
    private boolean checkIfUserHasAPreferredShop(){
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        if (((Aldalio) getApplication()).magasinPref == null) {
            return false;
        }

        Location refLocation = ((Aldalio) getApplication()).magasinPref.getLocation();
        if (refLocation == null) {
            return false;
        }

        Log.v(this.getClass().getName(), "User has a preferred mag, we use this location");

        locationServicesAreConnected = true;
        AldalioHelper.setUserLocation(refLocation);

        return true;
    }

    /**
     * Asks the location service for the user position. Whether it succeeds or fails, callBonjour
     * follows, so the launch never waits without a location result.
     */
    private void startLocationServices(){
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        new AKLocationService(new AKLocationServiceGetLocationObserver() {
            @Override
            public void success(@NotNull Location userLocation) {
                Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
                // The flag is set before callBonjour so that the bonjour call and later shop
                // sorting use the new location.
                locationServicesAreConnected = true;
                AldalioHelper.setUserLocation(userLocation);

                callBonjour();
            }

            @Override
            public void failure(@Nullable String message) {
                Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
                // Check if user has set a preferred shop and use its location
                if (!checkIfUserHasAPreferredShop()) {
                    locationServicesAreConnected = false;
                }

                callBonjour();
            }
        }).startGettingLocation(SplashScreenActivity.this);
    }

    /**
     * Hides the video, starts the main screen with any deep-link extras, and finishes the splash
     * screen so that back does not return to it.
     */
    private void showMainActivity() {

        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        showLoading();

        Intent intent = new Intent(this, MainActivityKT.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing main screen in the task back to the top
        // instead of stacking a new one above older screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(urlSchemeDatas != null) {
            Log.d("intent", "urlSchemeDatas != null");
            intent.putExtras(urlSchemeDatas);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Loads the splash video from the resources helper and registers this activity for completion
     * and error. An exception here is only printed.
     */
    private void initPlayer() {

        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());

        try {
            playerView.setVideoURI(RessourcesManager.Companion.getSplashVideo(this));
            playerView.start();

            playerView.setOnCompletionListener(this); // When completed
            playerView.setOnErrorListener(this); // When error
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the shop list. A valid response updates the local version and file, and an error
     * response is handed to the shared error handler. onFinish calls shopsDone on every outcome,
     * so the shops step completes with whatever magasins.json then holds.
     */
    private void getMagasins(){

        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        UrlHelper.with(SplashScreenActivity.this).getMagasins(new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject jObject = new JSONObject(response);
                    JSONObject jsonObjectError = jObject.getJSONObject("error");

                    if (AldalioHelper.isJsonValid(jsonObjectError)) {
                        AldalioHelperKT.Companion.magasinsUpdateLocalVersion(jObject, SplashScreenActivity.this);

                    } else {
                        AldalioHelper.handleJsonErrors(jsonObjectError, SplashScreenActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error) {

            }

            @Override
            public void onFinish() {
                shopsDone();
            }
        });
    }

    /**
     * Downloads the catalogue choice. The step is marked done from onSuccess (after any parse
     * error) and from onFailure, not from onFinish, so catalogueDone is not called twice on
     * success.
     */
    private void getCatalogue() {
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        UrlHelper.with(SplashScreenActivity.this).getChoixCatalogue(new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject jObject = new JSONObject(response);
                    AldalioHelperKT.Companion.catalogueUpdateLocalVersion(jObject, SplashScreenActivity.this);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                catalogueDone();
            }

            @Override
            public void onFailure(Throwable error) {
                catalogueDone();
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Marks the animation gate as passed and shows the loading image while the account step may
     * still be running.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        animationDone();
        showLoading();
    }

    /**
     * Swaps the video for the loading image. This is needed because the video surface is drawn on
     * top of the window.
     */
    private void showLoading(){
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        playerView.setVisibility(View.GONE);
        ivLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Returning true tells the media player the error was handled, so onCompletion is not called
     * as well and animationDone runs only once for a failed video.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        showLoading();
        animationDone();
        return true;
    }

    /**
     * Fetches the customer account with the stored credentials. A valid response builds and stores
     * the account. Error code 7 logs out and clears the stored credentials. onFinish calls
     * accountDone on every outcome.
     */
    private void getCompteClient() {

        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        UrlHelper.with(SplashScreenActivity.this).getInfos(megacarte, nom, dob, cp, email, password, fb, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String response) {


                try {

                    JSONObject jObject = new JSONObject(response);

                    if (AldalioHelper.isJsonValid(jObject.getJSONObject("error"))) {

                        CompteClient compteClient;
                        JSONObject jsonUser = jObject.getJSONObject("user");
                        JSONArray jsonBons = jObject.getJSONArray("bons");
                        JSONArray jsonAchats = jObject.getJSONArray("achats");
                        JSONArray jsonReservations = jObject.getJSONArray("reservations");
                        JSONArray jsonCommandes = jObject.getJSONArray("commandes");
                        JSONArray jsonDlc = jObject.getJSONArray("dlc");
                        boolean useRed = jObject.getBoolean("reduced");

                        // The shop list is passed in, which is why the account step waits until
                        // shopsDone or the distance task has filled it.
                        compteClient = new CompteClient(jsonUser, jsonBons, jsonAchats, jsonReservations, jsonCommandes, ((Aldalio) getApplication()).magasins, useRed, jsonDlc);
                        ((Aldalio) getApplication()).compteClientSet(compteClient);
                        // The account is saved in three places: the application object, minimal
                        // storage and the app preferences.
                        StorageHelper.storeCompteMin(SplashScreenActivity.this, compteClient);
                        AldalioHelper.updatePrefsFromAccount((Aldalio) getApplication());

                    } else {
                        JSONObject jsonError = jObject.getJSONObject("error");
                        // For code 7, the server-side session is closed when online, and the local
                        // credentials are cleared in every case, so the next launch treats the
                        // user as having no account.
                        if (jsonError.getInt("code") == 7){

                            if (AldalioHelper.isOnline(SplashScreenActivity.this)) {
                                UrlHelper.with(SplashScreenActivity.this).disconnect(megacarte, email, null);
                            }
                            SharedPreferences sharedPreferences = getSharedPreferences("comptePrefs", MODE_PRIVATE);
                            sharedPreferences.edit().clear().apply();

                        }

                    }

                } catch (JSONException e) {
                    Log.d("JSONException : ", "" + e);
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable error) {
                ((Aldalio) getApplication()).compteClientSet(null);
            }

            @Override
            public void onFinish() {
                accountDone();
            }
        });
    }

    /**
     * Registers for push messages only when Play services are usable. A stored ID is reused unless
     * it is missing or was saved under another app version.
     */
    private void registerPush() {

        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        if (this.checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(this);

            Log.d("regId", regid);
            // getRegistrationId returns "" rather than null in both of its failure cases, so
            // isEmpty is safe here.
            if (regid.isEmpty()) {
                registerInBackground();
            }

        } else {
            Log.i("kd", "No valid Google Play Services APK found.");
        }
    }

    // check that the google play services apk is installed

    private boolean checkPlayServices() {
        // Returns true only when Play services report SUCCESS. For recoverable problems it also
        // shows the platform's fix-up dialog with request code 9000, and for others it only logs.
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // check for device compatibility
        if (resultCode != ConnectionResult.SUCCESS) {

            //Display an error dialog
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                GooglePlayServicesUtil
                        .getErrorDialog(
                                resultCode,
                                this,
                                9000).show();

            else {
                Log.i("kd", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * The register call is blocking network I/O, so it runs on an AsyncTask worker. onPostExecute
     * only logs the message built in doInBackground.
     */
    @SuppressLint("StaticFieldLeak")
    private void registerInBackground() {

        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                String msg = "";
                try {

                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(SplashScreenActivity.this);
                    }
                    // regid is assigned on the worker thread. On IOException nothing is stored, so
                    // the next launch tries to register again.
                    regid = gcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered, registration ID=" + regid;

                    sendRegistrationIdToBackend();

                    // Store the registration ID (regid) in shared preferences
                    storeRegistrationId(SplashScreenActivity.this, regid);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i("kd", msg);
            }
        }.execute(null, null, null);

    }

    // Get RegistrationID

    private String getRegistrationId(Context context) {

        // Returns the stored ID, or "" when none is stored or the stored app version differs from
        // the current one.
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        final SharedPreferences prefs = getGCMPreferences(context);

        String registered = prefs.getString("registered", "");

        if (registered.isEmpty()) {
            Log.i("kd", "Registration not found.");
            return "";
        }

        // If the app version changed since the registration, the stored ID is not reused
        int lastVersion = prefs.getInt("lastversion", Integer.MIN_VALUE);
        int currentVersion = AldalioHelper.getAppVersion(context);

        if (lastVersion != currentVersion) {
            Log.i("kd", "App version changed.");
            return "";
        }
        return registered;
    }

    /**
     * Both ID reads and writes go through this one preferences file named "gcm".
     */
    private SharedPreferences getGCMPreferences(Context context) {
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        return getSharedPreferences("gcm", Context.MODE_PRIVATE);
    }

    /**
     * Stores the ID together with the current app version, which getRegistrationId compares on
     * later launches. commit writes synchronously and is called here from the worker thread.
     */
    private void storeRegistrationId(Context context, String regid) {

        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = AldalioHelper.getAppVersion(context);
        Log.i("kd", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registered", regid);
        editor.putInt("lastversion", appVersion);
        editor.commit();
    }

    private void sendRegistrationIdToBackend() {

        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        // The registration ID is not sent to any server
    }


    /**
     * Computes the distance from the user to each shop, sorts the list and puts the preferred shop
     * first, all off the UI thread. It then marks the shops step done on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    class MagasinsDistanceTask extends AsyncTask<Void, Void, Void> {

        Location current;

        @Override
        protected void onPreExecute() {
            // The location is read on the UI thread before the background work. If the flag is
            // false, current stays null and only sorting and reordering happen.
            if (locationServicesAreConnected) {
                current = AldalioHelper.getUserLocation();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            /*
            *  Calcul de la distance à vol d’oiseau
            *  Une distance Matrix serait nécessaire pour un calcul exact
            * */
            if (current != null) {
                for (Magasin m : ((Aldalio) getApplication()).magasins) {
                    float[] results = new float[1];
                    // distanceBetween writes the straight-line distance in metres into results[0].
                    android.location.Location.distanceBetween(current.getLatitude(), current.getLongitude(), m.getLat(), m.getLng(), results);
                    m.setDistance(results[0]);
                }

                // Calcule de la distance magasin préférence
                if (((Aldalio) getApplication()).magasinPref != null && ((Aldalio) getApplication()).magasinPref.getId().length() > 0) {
                    float[] results = new float[1];
                    android.location.Location.distanceBetween(current.getLatitude(), current.getLongitude(), ((Aldalio) getApplication()).magasinPref.getLat(), ((Aldalio) getApplication()).magasinPref.getLng(), results);
                    ((Aldalio) getApplication()).magasinPref.setDistance(results[0]);
                }
            }
            try {
                // The sort uses Magasin's natural order. An empty list is not sorted.
                if (((Aldalio) getApplication()).magasins.size() > 0) {
                    Collections.sort(((Aldalio) getApplication()).magasins);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // Tri ignoré si la comparaison des magasins est incohérente
            }

            // The preferred shop is moved ahead only after sorting, so the sort does not undo its
            // position.
            if (((Aldalio) getApplication()).magasinPref != null && ((Aldalio) getApplication()).magasinPref.getId().length() > 0 && ((Aldalio) getApplication()).magasins.size() > 0) {
                AldalioHelper.reorderMagasinsList(((Aldalio) getApplication()).magasinPref, ((Aldalio) getApplication()).magasins);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so the flag is set and the gate is checked on the same thread
            // as the other callbacks.
            shopsOK = true;
            checkIfCatalogueAndMagasinAreOK();
        }
    }

    /**
     * Loads the catalogue JSON into the application object. A parse error is only printed, and the
     * catalogue step is marked done anyway.
     */
    private void catalogueDone() {
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        // Initialisation du catalogue
        try {
            ((Aldalio) getApplication()).manageCatalogueJSON();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        catalogueOK = true;
        checkIfCatalogueAndMagasinAreOK();
    }

    /**
     * Reads the shop file into a temporary list and appends it to the application's list, which
     * onCreate reset. The shops step is then completed at once or by MagasinsDistanceTask.
     */
    private void shopsDone() {
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());

        // Remplit la liste avec magasins.json
        ArrayList<Magasin> localMagasins = new ArrayList<Magasin>();
        AldalioHelper.getMagasinsFromString(localMagasins, LocalFileManagement.Companion.readFromFile("magasins.json", this));

        ((Aldalio) getApplication()).magasins.addAll(localMagasins);

        // With a location, sorting waits for the distance task and shopsOK is set in its
        // onPostExecute. Without one, the list is sorted at once and the step completes in this
        // call.
        if (locationServicesAreConnected) {
            new MagasinsDistanceTask().execute();

        } else {

            Collections.sort(((Aldalio) getApplication()).magasins);

            // Réordonne la liste selon le magasin préféré
            if (((Aldalio) getApplication()).magasinPref != null && ((Aldalio) getApplication()).magasinPref.getId().length() > 0) {
                AldalioHelper.reorderMagasinsList(((Aldalio) getApplication()).magasinPref, ((Aldalio) getApplication()).magasins);
            }

            shopsOK = true;
            checkIfCatalogueAndMagasinAreOK();
        }
    }

    /**
     * One of two paths into the final gate. The other is accountDone.
     */
    private void animationDone() {
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        animationOK = true;
        accountAndAnimationAreOK();
    }

    private void accountDone() {
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        accountOK = true;
        accountAndAnimationAreOK();
    }

    /**
     * Whichever of catalogueDone and shopsDone runs second finds both flags true and starts
     * updateAccount. The first one to run does nothing here.
     */
    private void checkIfCatalogueAndMagasinAreOK() {
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        if (catalogueOK == true && shopsOK == true) {
            updateAccount();
        }
    }

    /**
     * Whichever of the animation and account steps finishes second opens the main screen, so a
     * short video waits for the data and slow data waits for the video.
     */
    private void accountAndAnimationAreOK() {
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        if (animationOK == true && accountOK == true) {

            showMainActivity();
        }
    }

    /**
     * Shows the given text as a toast through the Kotlin helper.
     */
    private void showToast(String test){
        AldalioHelperKT.Companion.showToast(test, this);

    }

    /**
     * Reads the named local file and shows its whole content as a toast.
     */
    private void showJSONForDebug(String filename){
        Log.v(TraceHelper.getClass(getClass().getName()),TraceHelper.getMethodName());
        String debug;
        debug = LocalFileManagement.Companion.readFromFile(filename, this);
        AldalioHelperKT.Companion.showToast(debug, this);
    }
}
