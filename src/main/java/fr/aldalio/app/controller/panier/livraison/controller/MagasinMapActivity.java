/*
 * Lets the user pick a shop from a map and a list, and returns the chosen Magasin to the caller as
 * the "magasin" extra. onCreate loads the basket delivery and the shop list, narrowing the list to
 * stock shops when that is the only available mode, then either asks for fine location permission
 * or calls setupMap. setupMap starts two independent async paths: the GoogleApiClient connection,
 * which leads to onConnected and a location, and the map fragment, which leads to onMapReady.
 * handleNewLocation parks a location in pendingLocation until the map exists, then centres the
 * camera, fills the list and draws one marker per shop, tagged with its list index. A list tap or
 * a confirmed marker dialog ends in shopSelectedSoQuit.
 */
package fr.aldalio.app.controller.panier.livraison.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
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
import fr.aldalio.app.controller.panier.livraison.view.MagasinAdapter;
import fr.aldalio.app.helper.AKPermission;
import fr.aldalio.app.helper.AKPermissionService;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.model.Magasin;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.model.basket.BasketDelivery;

import java.util.List;

public class MagasinMapActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnMarkerClickListener
{

    TextView errorMap;
    GoogleMap mMap;
    /**
     * Marker that follows the camera target. It is null after mMap.clear() so that onCameraMove
     * adds a fresh one.
     */
    Marker markerCenter;
    GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    List<Magasin> arrayMagasins;
    CompteClient compte;
    BasketManager basketManager;
    BasketDelivery basketDelivery;
    ListView mListeView;
    LocationManager manager;
    LocationListener gpsListener;
    /**
     * A location that arrived before onMapReady, replayed once the map exists.
     */
    Location pendingLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postemap);

        setTitle(R.string.choixlieux);
        onCreateBackButton();

        compte = ((Aldalio) getApplication()).compteClientGet();
        basketManager = ((Aldalio) getApplication()).basketManagerGet();

        basketDelivery = basketManager.basketDeliveryGet();
        arrayMagasins = ((Aldalio) getApplication()).magasins;

        // When picking up from shop stock is the only delivery mode, only the shops whose ids that
        // mode lists are offered.
        if (basketDelivery.modeMagasinStockIsTheOnlyAvailableMode()) {

            arrayMagasins = AldalioHelper.getMagasinByListOfIds(arrayMagasins, basketDelivery.modeMagasinStockGetAllIds());
        }

        AldalioHelper.updatePrefsFromAccount((Aldalio) getApplication());

        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        mListeView = (ListView) findViewById(R.id.liste_pointretrait);
        errorMap = (TextView) findViewById(R.id.errorMap);

        // Request code 1 is not checked on the way back. If permission is denied, setupMap never
        // runs, and the map and list stay empty.
        if (AKPermissionService.Companion.permissionForLocation(this) != AKPermission.GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            setupMap();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        // Only the first grant result is looked at, which matches the single permission requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupMap();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;

        // Without permission, the map is stored but its listeners are not attached, so camera and
        // marker callbacks never fire.
        if (AKPermissionService.Companion.permissionForLocation(this) != AKPermission.GRANTED) {
            return;
        }

        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        mMap.setOnMarkerClickListener(this);
        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);

        // Cleared before it is handled, so the same location is never replayed twice.
        if (pendingLocation != null) {
            Location location = pendingLocation;
            pendingLocation = null;
            handleNewLocation(location);
        }
    }

    @Override
    public void onCameraMove()
    {
        LatLng latLng = mMap.getCameraPosition().target;
        Location location = new Location("centerMarker");

        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);

        // Created lazily on the first move after a clear. Later moves only reposition it.
        if(markerCenter == null)
        {
            markerCenter = mMap.addMarker(new MarkerOptions().position(latLng)
                    .title("MarkerCenter")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.selected)));
        }
        else
        {
            markerCenter.setPosition(latLng);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        if (AKPermissionService.Companion.permissionForLocation(this) != AKPermission.GRANTED) {
            return;
        }

        // The last known location can be null when the device has no cached fix.
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        // An error is shown instead of the list, and raw GPS updates are requested with no minimum
        // time or distance. Each fix then re-centres the camera and redraws every marker through
        // manageLocation.
        if (location == null)
        {
            showErrorMap(true, getString(R.string.error_map_disabled));

            gpsListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            if (location != null) {
                                manageLocation(location);
                            }
                        }

                        @Override
                        public void onStatusChanged(String s, int i, Bundle bundle) {
                            Log.d("Location", "onStatusChanged");
                        }

                        @Override
                        public void onProviderEnabled(String s) {
                            Log.d("Location", "onProviderEnabled");
                        }

                        @Override
                        public void onProviderDisabled(String s) {
                            Log.d("Location", "disabled");
                        }
                    };
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, gpsListener);
        }
        else
        {
            handleNewLocation(location);
        }
    }

    /**
     * Checks the permission again because the GPS callback may arrive later, then hides the error
     * before moving the map.
     */
    private void manageLocation(Location location) {
        if (AKPermissionService.Companion.permissionForLocation(this) != AKPermission.GRANTED)
            return;

        showErrorMap(false, "");
        handleNewLocation(location);
    }

    @Override
    public void onConnectionSuspended(int i) {}

    /**
     * The GPS listener and the API client are released here and nowhere earlier, so updates keep
     * arriving while the activity lives.
     */
    @Override
    protected void onDestroy()
    {
        if (gpsListener != null) {
            manager.removeUpdates(gpsListener);
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    private void setupMap()
    {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        int UPDATE_INTERVAL = 10000;

        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(1000);

        // The client connection and the map load run in parallel. Either may finish first, which
        // is why pendingLocation exists.
        mGoogleApiClient.connect();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed connection leaves no location, so the error text replaces the list.
        showErrorMap(true, getString(R.string.error_map_disabled));
    }

    private void handleNewLocation(Location location)
    {
        // Before onMapReady there is nothing to draw on, so only the newest location is kept.
        if (mMap == null) {
            pendingLocation = location;
            return;
        }
        double currentLatitude = location.getLatitude();
        double currentLongitude = location.getLongitude();
        LatLng latLng = new LatLng(currentLatitude, currentLongitude);
        // Zoom level 12 around the user's position.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));

        if (arrayMagasins != null)
        {
            // A new adapter and click listener are installed on every location update.
            mListeView.setAdapter(new MagasinAdapter(this, arrayMagasins, basketDelivery));

            mListeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The list position is used directly as an index into arrayMagasins.
                    final Magasin magasin = arrayMagasins.get(position);
                    shopSelectedSoQuit(magasin);
                }
            });

            // Clearing removes the centre marker too, so its reference is dropped to let
            // onCameraMove recreate it.
            mMap.clear();
            markerCenter = null;

            // i is incremented for null entries as well, so each marker tag equals the shop's
            // index in arrayMagasins.
            int i = 0;
            for (Magasin magasin : arrayMagasins)
            {
                if(magasin != null) {
                    LatLng posMarker = new LatLng(magasin.getLat(), magasin.getLng());

                    // The shop whose id matches the saved preferred shop gets the favourite pin.
                    // Without a preference, every shop gets the default pin.
                    if (((Aldalio) getApplication()).magasinPref != null && magasin.getId().equals(((Aldalio) getApplication()).magasinPref.getId())) {
                        mMap.addMarker(new MarkerOptions().position(posMarker)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinpoint_favorite))).setTag(i);
                    } else {
                        mMap.addMarker(new MarkerOptions().position(posMarker)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinpoint_default))).setTag(i);
                    }
                }

                i++;
            }

            // Places the centre marker at the current camera target straight away, before the
            // animation starts moving the camera.
            onCameraMove();
        }
    }

    @Override
    public void onCameraIdle()
    {
        // Each time the camera settles, any error is hidden and the list is shown again.
        LatLng latLng = mMap.getCameraPosition().target;
        Location location = new Location("centermap");

        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);

        showErrorMap(false, "");
    }

    /**
     * The error text and the shop list are mutually exclusive. The message is used only when
     * isError is true.
     */
    public void showErrorMap(Boolean isError, String message)
    {
        if(isError)
        {
            errorMap.setVisibility(View.VISIBLE);
            mListeView.setVisibility(View.GONE);
            errorMap.setText(message);
        }
        else
        {
            mListeView.setVisibility(View.VISIBLE);
            errorMap.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // Shop markers carry their index in arrayMagasins as tag, set in handleNewLocation; the
        // centre marker has none.
        Object tag = marker.getTag();
        if (tag == null) {
            // Returning true consumes the click, so the map does not apply its default marker
            // behaviour.
            return true;
        }
        // Unboxes the index stored by handleNewLocation.
        int index = (int) tag;
        final Magasin magasin = arrayMagasins.get(index);

        TextView titleDialog = new TextView(this);

        titleDialog.setText(getString(R.string.label_vous_avez_choisi));
        titleDialog.setBackgroundColor(Color.WHITE);
        titleDialog.setPadding(10, 20, 10 , 10);
        titleDialog.setGravity(Gravity.CENTER);
        titleDialog.setTextColor(ContextCompat.getColor(this, R.color.blueConsole));
        titleDialog.setTypeface(null, Typeface.BOLD);
        titleDialog.setTextSize(15);

        TextView alertMessage = new TextView(this);

        String message = magasin.getAdresse1() + " " + magasin.getAdresse2() + "\n " +
                magasin.getCodePostal() + " " + magasin.getVille();

        alertMessage.setText(message.toUpperCase());
        alertMessage.setBackgroundColor(Color.WHITE);
        alertMessage.setPadding(10, 10, 10 , 10);
        alertMessage.setGravity(Gravity.CENTER);
        alertMessage.setTextColor(ContextCompat.getColor(this, R.color.grey_dark));
        alertMessage.setTextSize(15);

        // The dialog offers only a confirm button, and closing it any other way leaves the
        // selection unchanged.
        AlertDialog myAlert = new AlertDialog.Builder(this)
                .setView(alertMessage)
                .setCustomTitle(titleDialog)
                .setPositiveButton(getString(R.string.valider), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        shopSelectedSoQuit(magasin);
                    }
                })
                .create();
        myAlert.show();

        // The button exists only after show(). Its parent layout is centred, and the child at
        // index 1 is hidden, which depends on the dialog's internal button bar layout.
        LinearLayout ll = (LinearLayout) myAlert.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.getChildAt(1).setVisibility(View.GONE);

        return true;
    }

    /**
     * Both the list tap and the dialog confirmation end here, returning the shop under "magasin"
     * with RESULT_OK.
     */
    private void shopSelectedSoQuit(Magasin magasin)
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("magasin", magasin);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
