/*
 * Finds the user's position and stores it through AldalioHelper.setUserLocation, falling back to
 * the preferred store's coordinates when no live position can be used. refreshLocation remembers
 * the calling activity in static state, drops any previous LocationsServices and connects a new
 * one with a fresh helper as its observer. The three observer callbacks carry the flow on: a
 * successful connection on the product detail screen runs a background task, a failed connection
 * uses the store fallback, and failed provider checks use the fallback and may ask the user to
 * turn location on. All state is static and shared by every helper instance.
 */
package fr.aldalio.app.helper.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.helper.AKPermission;
import fr.aldalio.app.helper.AKPermissionService;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.model.Magasin;


/**
 * Helper to manage the user location
 *
 */
public class LocationHelper implements LocationServiceObserver {

    /**
     * The one live location connection. It is replaced on each refresh and set to null after the
     * background task finishes or the connection fails.
     */
    private static LocationsServices        locationServices;
    private static Magasin                  magasinPref;
    /**
     * Activity from the last refreshLocation call. Callbacks, dialogs and preference reads all use
     * it, so refreshLocation must run before any callback arrives.
     */
    private static Activity                 _activity;
    /**
     * True from onLocationServiceConnected until the next disconnect; the background task only
     * applies a position while it is true.
     */
    private static Boolean lsIsConnected = false;

    /**
     * Refresh the current location
     *
     * @param activity
     *            activity who call the location
     */
    public static void refreshLocation(final Activity activity) {
        _activity = activity;
        LocationHelper helper = new LocationHelper();
        helper.refreshLocationLocal(activity);
        // This runs after connect() has been called, so a fallback that fires before this line
        // reads the previously stored store.
        magasinPref = ((Aldalio) activity.getApplication()).magasinPref;
    }

    /**
     * Reads the preferred store from the application object and applies its coordinates directly,
     * without any location connection.
     */
    public static void setUserLocationByMagPref(final Activity activity) {
        LocationHelper helper = new LocationHelper();
        magasinPref = ((Aldalio) activity.getApplication()).magasinPref;
        setUserLocationByMagPrefLocal();
    }

    public void refreshLocationLocal(final Activity activity) {

            // Any earlier connection is closed first, so at most one service reports to this
            // observer.
            if (locationServices != null) {
                locationServices.disconect();
                lsIsConnected = false;
            }
            locationServices = new LocationsServices(activity);
            locationServices.setLocationServicesObserver(this);
            locationServices.connect();

    }

    /**
     * Runs only after a successful connection on the product detail screen: it applies the
     * position if one is set, restarts the activity, then closes the connection on the UI thread.
     */
    class getWhenGpsAcces extends AsyncTask< Void, Void, Void> {
        /**
         * Location used
         */
        Location current;

        @Override
        protected void onPreExecute(){
            Log.d("onLocationServiceConnected : ","onPreExecute");
            AKPermissionService.Companion.permissionForLocation(_activity.getBaseContext());
            if(lsIsConnected){
                AKPermission permission = AKPermission.GRANTED;
            }

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            Log.d("onLocationServiceConnected : ","doInBackground");
            if(lsIsConnected) {
                // No position is applied unless the connection is still up and current is
                // non-null; the activity restart below happens either way.
                if (current != null) {
                    AldalioHelper.setUserLocation(this.current);
                }
            }

            try{
                // The activity is restarted by finishing it and starting its own intent again; any
                // exception here is ignored, so the log and the return still run.
                Intent intent = _activity.getIntent();
                _activity.finish();
                _activity.startActivity(intent);
            }
            catch(Exception e)
            {}

            Log.d("onLocationServiceConnected current : ",this.current+"");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d("onLocationServiceConnected : ","onPostExecute");
            // Closing and clearing the connection here makes the next refreshLocation start from
            // scratch.
            if (locationServices != null) {
                locationServices.disconect();
                lsIsConnected = false;
                locationServices = null;
            }
        }

    }

    @Override
    public void onLocationServiceConnected() {
        lsIsConnected = true;
        // Any other activity leaves the connection open until the next refresh closes it.
        if(_activity.getLocalClassName().equals("produits.ProduitDetail"))
            new  getWhenGpsAcces().execute();
    }

    @Override
    public void onConnectionFailed() {
        lsIsConnected = false;
        Log.d("onLocationServiceConnected : ","fail");
            // The failed connection is discarded before the store fallback is tried.
            locationServices.disconect();
            locationServices = null;
            setUserLocationByMagPrefLocal();


    }

    /**
     * Sets the user location only if a preferred store is known and both of its coordinates are
     * non-zero; otherwise the current user location is left unchanged.
     */
    public static void setUserLocationByMagPrefLocal() {
        final Location locPref = new Location("MagPrefLoc");
        // For example, a store at latitude 48.8 and longitude 0 is skipped here, even though
        // Magasin.getLocation would return a position for it.
        if (magasinPref != null && magasinPref.getLat() != 0 && magasinPref.getLng() != 0) {
            Log.d("magasinPref : ", magasinPref+"");
            locPref.setLongitude(magasinPref.getLng());
            locPref.setLatitude(magasinPref.getLat());
            AldalioHelper.setUserLocation(locPref);
        }
    }

    /**
     * The dialog is shown only when even the store fallback leaves the user location null.
     */
    public void showLocalisationMessage(String message){
        setUserLocationByMagPrefLocal();
        if (AldalioHelper.getUserLocation() == null) {
            AlertDialog alertDialog = new AlertDialog.Builder(_activity).create();
            alertDialog.setTitle("StoreApp");
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * On provider control failed
     */
    @Override
    public void onProvidersControlsFailed() {

        setUserLocationByMagPrefLocal();
        // Mode 0 opens the file as private to the app. The dialog flag defaults to true until the
        // user picks "Ne plus jamais demander".
        final SharedPreferences mPrefs = _activity.getSharedPreferences("prefsFile", 0);
        final Boolean showLocationDialog = mPrefs.getBoolean("showlocationDialog", true);
        final SharedPreferences.Editor mPrefsEdit = mPrefs.edit();
                    if (AldalioHelper.getUserLocation() == null) {
                        // No prompt is shown on MainActivity or after the user has opted out.
                        if(showLocationDialog && !_activity.getLocalClassName().equals("MainActivity")){

                            final AlertDialog alertDialog = new AlertDialog.Builder(_activity).create();
                            alertDialog.setTitle("Position");
                            alertDialog.setMessage("Votre position internet ne peut pas être déterminée. Souhaitez-vous activer la localisation ?");

                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Oui", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {

                                    // Opens the system location settings; FLAG_ACTIVITY_NEW_TASK
                                    // starts them as a separate task.
                                    Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    gpsOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    _activity.startActivity(gpsOptionsIntent);

                                    dialog.cancel();
                                }
                            });

                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ne plus jamais demander", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {

                                    // commit writes synchronously, so the opt-out is already saved
                                    // when the dialog closes.
                                    mPrefsEdit.putBoolean("showlocationDialog", false);
                                    mPrefsEdit.commit();

                                    dialog.cancel();
                                }
                            });

                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Non", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });


                            alertDialog.show();

                        }
                    }
    }


    /**
     * Requests fine location with request code 0; the answer goes to the activity's
     * onRequestPermissionsResult under that code.
     */
    public static void requestLocation(Activity activity){
        int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 0x0;
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_ACCESS_LOCATION);
    }
}
