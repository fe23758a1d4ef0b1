/*
 * Lets the user choose a parcel pickup point from a map and a list, then hands the choice back to
 * the calling screen. Once location permission is granted, setupMap connects a location client and
 * requests the map. The first fix, whether last-known or from GPS, centres the camera and starts a
 * search near it. After that, every time the camera stops moving, its centre is reverse-geocoded
 * and searched again. Each search result fills the list and puts one marker per point on the map.
 * Tapping a list row, or confirming a marker's dialog, returns the point and closes the screen.
 */
package fr.aldalio.app.controller.panier.livraison.controller;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.panier.livraison.helper.PosteManager;
import fr.aldalio.app.controller.panier.livraison.view.PointRetraitAdapter;
import fr.aldalio.app.helper.AKPermission;
import fr.aldalio.app.helper.AKPermissionService;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.model.basket.PointRetraitAcheminement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PosteMapActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnMarkerClickListener {

    /**
     * Null until onMapReady runs; handleNewLocation checks it and parks the location in
     * pendingLocation until then.
     */
    GoogleMap mMap ;
    /**
     * The marker that follows the camera centre; it has no tag, which is how onMarkerClick tells
     * it apart from point markers.
     */
    Marker markerCenter;
    ListView mListeView;
    LocationManager manager;
    /**
     * The latest search result; marker tags are indexes into this list, so it must be replaced
     * together with the markers.
     */
    List<PointRetraitAcheminement> listPoint;
    BasketManager basketManager;
    TextView errorMap;
    /**
     * Delivery prices read once from the basket and passed to every adapter built here.
     */
    double pricePoste,priceCommercant;
    GoogleApiClient mGoogleApiClient;
    /**
     * Kept so onDestroy can stop GPS updates; stays null when a last-known location was available.
     */
    LocationListener gpsListener;
    /**
     * A location that arrived before the map was ready; onMapReady replays it once and then clears
     * it.
     */
    Location pendingLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postemap);
        setTitle(R.string.choixlieux);
        onCreateBackButton();

        basketManager = ((Aldalio)getApplication()).basketManagerGet();
        listPoint = new ArrayList<>();
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);

        mListeView = (ListView) this.findViewById(R.id.liste_pointretrait);
        errorMap = (TextView) this.findViewById(R.id.errorMap);

        pricePoste = basketManager.basketDeliveryGet().modePosteColissimoBureauDePostePriceGet();
        priceCommercant = basketManager.basketDeliveryGet().modePosteColissimoCommercantPriceGet();

        // Without permission nothing map-related starts; setupMap runs only here or after the user
        // grants the request with code 1.
        if(AKPermissionService.Companion.permissionForLocation(this) != AKPermission.GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        else {
            setupMap();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // The request code is not checked, since this screen makes only one permission request.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted permission request delivers an empty result array
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            setupMap();
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        mMap = googleMap;

        // If permission is missing here, the listeners are not attached and any pending location
        // is never replayed.
        if (AKPermissionService.Companion.permissionForLocation(this) != AKPermission.GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        mMap.setOnCameraIdleListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnCameraMoveListener(this);

        // Handles the case where the location client answered before the map finished loading.
        if (pendingLocation != null) {
            Location location = pendingLocation;
            pendingLocation = null;
            handleNewLocation(location);
        }
    }


    @Override
    public void onCameraMove() {
        // Called on every camera move, and once after each search result is drawn, so the centre
        // marker keeps tracking the camera target.
        LatLng latLng = mMap.getCameraPosition().target;
        Location centerMarker = new Location("centerMarker");
        centerMarker.setLatitude(latLng.latitude);
        centerMarker.setLongitude(latLng.longitude);

        // markerCenter is reset to null whenever CallAPI clears the map, so this branch recreates
        // the marker after each redraw.
        if (markerCenter == null) {
            markerCenter = mMap.addMarker(new MarkerOptions()
                    .position(latLng).title("MarkerCenter")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.selected)));
        } else {
            markerCenter.setPosition(latLng);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (AKPermissionService.Companion.permissionForLocation(this) != AKPermission.GRANTED) {
            return;
        }
        // The fused last-known location gives an immediate answer; if none exists, live GPS
        // updates are used instead.
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation == null) {
            // With zero minimum time and distance, each GPS fix re-centres the map and starts a
            // new search through handleNewLocation.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location newLocation) {
                    if (newLocation != null) {
                        // Permission can be revoked while updates are running, so it is checked
                        // again on every fix.
                        if (AKPermissionService.Companion.permissionForLocation(PosteMapActivity.this) != AKPermission.GRANTED) {
                            return;
                        }

                        handleNewLocation(newLocation);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            });
        }
        else {
            handleNewLocation(mLastLocation);
        }

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        showErrorMap(true, getString(R.string.error_map_disabled));
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    protected void onDestroy() {
        // Both the GPS listener and the client may be null if permission was never granted, so
        // each is released only when it exists.
        if (gpsListener != null) {
            manager.removeUpdates(gpsListener);
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    private void setupMap() {
        // The client answers through onConnected or onConnectionFailed. The map arrives separately
        // through onMapReady, and either one may come first.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    private void handleNewLocation(Location newLocation) {
        // Geocoding and the search both need the map, so an early location is stored and replayed
        // from onMapReady.
        if (mMap == null) {
            pendingLocation = newLocation;
            return;
        }
        double latitude = newLocation.getLatitude();
        double longitude = newLocation.getLongitude();

        LatLng latLng = new LatLng(latitude, longitude);
        // Zoom 12 frames the area around the user; the camera idle that follows triggers another
        // search through onCameraIdle.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));

        String todayDate = getTodayDate();
        String accountNumber = getString(R.string.colissimo_account_number);
        String password = getString(R.string.colissimo_password);


        // When no address can be resolved, no search is made; the camera move still leads to a
        // search from onCameraIdle.
        Address address = getMyLocationAdress(newLocation);
        if(address != null) {
            // Postal code, locality and country code are URL-encoded, and shippingDate uses the
            // dd/MM/yyyy text from getTodayDate.
            String URLCall = "https://ws.colissimo.fr/pointretrait-ws-cxf/PointRetraitServiceWS/2.0/findRDVPointRetraitAcheminement?accountNumber=" + accountNumber + "&password=" + password + "&zipCode=" + Uri.encode(address.getPostalCode()) + "&city=" + Uri.encode(address.getLocality()) + "&countryCode=" + Uri.encode(address.getCountryCode()) + "&shippingDate=" + todayDate;
            // Start call
            CallAPI callAPI = new CallAPI(mMap, mListeView, getApplicationContext());
            callAPI.execute(URLCall);
        }
    }

    /**
     * Also runs on a background thread from onCameraIdle, which is why the error toast is posted
     * with runOnUiThread.
     */
    public Address getMyLocationAdress(Location newLocation) {
        Geocoder geocoder = new Geocoder(this, Locale.FRENCH);
        try {
            // Asks for at most one match; an empty list falls through and returns null.
            List<Address> addresses = geocoder.getFromLocation(newLocation.getLatitude(), newLocation.getLongitude(), 1);
            if(addresses.size() != 0)
                return addresses.get(0);
        } catch (IOException e) {
            e.printStackTrace();
            // Toasts must be shown on the UI thread, and this method may be running on a worker
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Votre adresse actuelle, nécessaire pour identifier les commerces et bureaux de poste autour de vous, n'a pas pu être récupérée",
                            Toast.LENGTH_LONG).show();
                }
            });
        }
        return null;
    }

    /**
     * Pads day and month to two digits, so day 5 and month index 2 give "05/03/" followed by the
     * four-digit year.
     */
    public String getTodayDate() {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based
        int month = today.get(Calendar.MONTH) + 1;
        int day = today.get(Calendar.DAY_OF_MONTH);
        String stringDay = String.valueOf(day);
        String stringMonth = String.valueOf(month);
        String stringYear = String.valueOf(year);
        if (day < 10)
            stringDay = "0" + stringDay;
        if (month < 10)
            stringMonth = "0" + stringMonth;
        return stringDay + "/" + stringMonth + "/" + stringYear;
    }

    @Override
    public void onCameraIdle() {
        // Fires once the camera stops, after a gesture or after the animation in
        // handleNewLocation, so each resting position starts one search.
        LatLng latLng = mMap.getCameraPosition().target;
        final Location centerMarker = new Location("centermap");
        centerMarker.setLatitude(latLng.latitude);
        centerMarker.setLongitude(latLng.longitude);

        // The geocoder may go to the network, so it runs off the main thread.
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... params) {
                return getMyLocationAdress(centerMarker);
            }

            @Override
            protected void onPostExecute(Address address) {
                // A search is made only for a French address that has a locality; any other case
                // clears the list and shows an error.
                if (address != null && address.getCountryCode() != null && address.getCountryCode().equals("FR") && address.getLocality() != null) {
                    String urlSearch = PosteManager.getSearchAddressUrl(address);
                    CallAPI callAPI = new CallAPI(mMap, mListeView, getApplicationContext());
                    callAPI.execute(urlSearch);
                    showErrorMap(false, "");
                } else {

                    ArrayList<PointRetraitAcheminement> listPoint = new ArrayList<>();
                    // A known non-French country code shows the water message; a null address, a
                    // null country code or a missing locality shows the country message.
                    if (address != null && address.getCountryCode() != null && !address.getCountryCode().equals("FR"))
                        showErrorMap(true, getString(R.string.error_map_water));
                    else
                        showErrorMap(true, getString(R.string.error_map_country));

                    // An empty adapter removes the points from the previous search, so stale
                    // choices cannot be picked.
                    mListeView.setAdapter(new PointRetraitAdapter(PosteMapActivity.this, listPoint, pricePoste, priceCommercant));

                }
            }
        }.execute();
    }

    /**
     * Keeps exactly one of the error text and the list visible at a time; the message is ignored
     * when error is false.
     */
    public void showErrorMap(Boolean error, String message) {

        if (error) {
            errorMap.setVisibility(View.VISIBLE);
            mListeView.setVisibility(View.GONE);
            errorMap.setText(message);
        } else {
            mListeView.setVisibility(View.VISIBLE);
            errorMap.setVisibility(View.GONE);
        }

    }

    /**
     * An inner class, so it writes the activity's listPoint and markerCenter and reads its prices
     * directly.
     */
    private class CallAPI extends AsyncTask<String, String, ArrayList<PointRetraitAcheminement>> {
        GoogleMap mMap;
        ListView mListView;
        Context mContext;
        ArrayList<PointRetraitAcheminement> arrayPointRetraint;

        CallAPI(GoogleMap map, ListView listView, Context context) {
            this.mMap = map;
            this.mListView = listView;
            this.mContext = context;
        }

        @Override
        protected ArrayList<PointRetraitAcheminement> doInBackground(String... strings) {
            // The result is also kept in a field, because the item click listener below reads from
            // it.
            arrayPointRetraint = PosteManager.callAPIPoste(strings[0]);
            return arrayPointRetraint;
        }

        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         */
        @Override
        protected void onPostExecute(ArrayList<PointRetraitAcheminement> result) {
            // A null result leaves the previous list and markers in place.
            if (result != null) {
                mListView.setAdapter(new PointRetraitAdapter(mContext, result, pricePoste, priceCommercant));
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row position indexes the same list the adapter was built from.
                        PointRetraitAcheminement pointRetrait = arrayPointRetraint.get(position);
                        locationSelectedSoQuit(pointRetrait);
                    }
                });
                // listPoint is updated here so marker tags, which count from 0 in result order,
                // index the same list.
                listPoint = result;
                mMap.clear();
                // clear() also removes the centre marker, so its reference is dropped and
                // onCameraMove adds it again below.
                markerCenter = null;
                int i = 0;
                for (PointRetraitAcheminement point : result) {
                    // Coordinates arrive as strings and are parsed to doubles here.
                    LatLng latlng = new LatLng(Double.parseDouble(point.getCoordGeolocalisationLatitude()),
                            Double.parseDouble(point.getCoordGGeolocalisationLongitude()));
                    Marker marker = mMap.addMarker(new MarkerOptions().position(latlng));
                    marker.setTag(i);
                    i++;
                }
                // Puts the centre marker back after clear(), without waiting for the next camera
                // move.
                onCameraMove();
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The center marker carries no index
        Object tag = marker.getTag();
        if (tag == null) {
            // Returning false lets the map apply its default marker behaviour.
            return false;
        }
        // Example: the third point of the last result carries tag 2, which selects
        // listPoint.get(2).
        int indexArray = (Integer) tag;
        final PointRetraitAcheminement pointRetrait = listPoint.get(indexArray);

        TextView title = new TextView(this);
        title.setText(getString(R.string.label_vous_avez_choisi));
        title.setBackgroundColor(Color.WHITE);
        title.setPadding(10, 20, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(ContextCompat.getColor(this, R.color.blueConsole));
        title.setTypeface(null, Typeface.BOLD);
        title.setTextSize(15);

        TextView body = new TextView(this);
        body.setText((pointRetrait.getNom() + "\n" + pointRetrait.getAdresse1() + "\n " + pointRetrait.getCodePostal() + " " + pointRetrait.getLocalite()).toUpperCase());
        body.setBackgroundColor(Color.WHITE);
        body.setPadding(10, 10, 10, 10);
        body.setGravity(Gravity.CENTER);
        body.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
        body.setTextSize(15);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(body)
                .setCustomTitle(title)
                .setPositiveButton(getString(R.string.valider), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        locationSelectedSoQuit(pointRetrait);
                    }
                }).create();
        dialog.show();

        // Runs after show(), once the dialog's button bar exists. Child 1 of the bar is hidden and
        // the bar is centred, so the single button sits in the middle.
        LinearLayout parent = (LinearLayout) dialog.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
        parent.setGravity(Gravity.CENTER_HORIZONTAL);
        View rightSpacer = parent.getChildAt(1);
        rightSpacer.setVisibility(View.GONE);

        // Returning true consumes the tap, so the map does not add its own default behaviour.
        return true;
    }


    /**
     * The caller receives the chosen point under the "pointRetrait" extra with RESULT_OK. No
     * result is set when the user leaves without choosing.
     */
    private void locationSelectedSoQuit(PointRetraitAcheminement pointRetraitAcheminement) {
        Intent intent = new Intent();
        intent.putExtra("pointRetrait", pointRetraitAcheminement);
        setResult(RESULT_OK, intent);
        finish();
    }
}
