/*
 * Shows on a Google map the stores in ProduitStocks.magasinsWithStock, coloured by their stock
 * value, with a custom info window and a dialog that can dial the store or open its detail page.
 * onCreate asks for the map asynchronously. onMapReady then draws the markers, sets up location
 * access (asking for the permission when needed and building a GoogleApiClient) and moves the
 * camera to the last known network or GPS fix, or to the first store. Later onStart calls redraw
 * the markers and fit the camera to every store. gMap only exists after onMapReady, so the
 * isFirstLaunch flag guards the methods that draw on it.
 */
package fr.aldalio.app.controller.catalogue;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.aldalio.app.AldalioDatas;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.magasins.MagasinDetailActivity;
import fr.aldalio.app.helper.AKPermission;
import fr.aldalio.app.helper.AKPermissionService;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.model.Magasin;

import java.util.ArrayList;
import java.util.List;

/**
 * The single instance is the map-ready callback, the info-window click listener and the
 * GoogleApiClient connection callbacks, so map, permission and client events all come back to this
 * activity.
 */
public class ProduitStocksMap extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnInfoWindowClickListener, View.OnClickListener, OnMapReadyCallback, LocationListener {
    /**
     * Passed to requestPermissions in checkLocationPermission and matched in
     * onRequestPermissionsResult to recognise that request's answer.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * Null until onMapReady runs, so every method that draws or moves the camera must run after
     * that callback.
     */
    private GoogleMap gMap;
    /**
     * Stays null until buildGoogleApiClient runs, which happens only once location is allowed;
     * onDestroy checks for null before disconnecting.
     */
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    Marker mCurrLocationMarker;
    /**
     * Holds the same list object as ProduitStocks.magasinsWithStock, so changes made there show on
     * the next updateMap; zoomOnUser takes its radius from the last element's distance.
     */
    private List<Magasin> magasins;
    private List<Marker> markers;

    /**
     * True from creation until onMapReady; onStart runs before the async map callback on the first
     * start, and this flag stops it calling updateMap while gMap is still null.
     */
    private boolean isFirstLaunch = true;
    /**
     * Set only in onConnected, once the GoogleApiClient connection succeeds.
     */
    private boolean userLocObtained = false;

    //
    // Override Methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
        setContentView(R.layout.fragment_magasins_map);

        // getMapAsync returns at once and calls onMapReady later, so gMap is still null when
        // onCreate ends.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        magasins = ProduitStocks.magasinsWithStock;
        markers = new ArrayList<Marker>();
    }



    /**
     * setMyLocationEnabled needs the location permission; the lint warning is suppressed because
     * the grant is checked again just before the call.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The grant is checked again through AKPermissionService before the
                    // my-location layer is turned on, and the client is built only if onMapReady
                    // has not already built it.
                    if (AKPermissionService.Companion.permissionForLocation(this) == AKPermission.GRANTED) {
                        if (mGoogleApiClient == null) {
                            buildGoogleApiClient();
                        }
                        // gMap is set here because the permission request is only issued from
                        // onMapReady, after the map exists.
                        gMap.setMyLocationEnabled(true);
                    }

                } else {
                    // permission denied
                    Toast.makeText(this, "Permission d'accès aux données de localisation refusée", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }


    //
    // Activity LifeCycle
    //

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
        // Skipped on the first start because the map is not ready yet; on later starts, such as
        // returning from the detail page or the dialer, markers are redrawn from the current stock
        // data and the camera is refitted to all stores.
        if (!isFirstLaunch) {
            updateMap();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is only built once location is allowed, so it may never have been created.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
    }

    //
    // Implements methods
    //

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
        // Assignment and clearing isFirstLaunch come first so that setMap and any later onStart
        // can use gMap.
        gMap = googleMap;
        isFirstLaunch = false;
        setMap();
        setMapInfoWindowListener();

        // Runtime permissions are needed from Marshmallow on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the permission is missing, checkLocationPermission asks for it and the answer
            // arrives later in onRequestPermissionsResult, which then builds the client and
            // enables the layer.
            if (AKPermissionService.Companion.permissionForLocation(this) == AKPermission.GRANTED) {
                buildGoogleApiClient();
                gMap.setMyLocationEnabled(true);
            }
            else{
                checkLocationPermission();
            }
        }
        else{
            buildGoogleApiClient();
            gMap.setMyLocationEnabled(true);
        }

        // Network is tried first, then GPS. Each returns true when its provider is enabled and no
        // SecurityException occurs, even if no last fix exists; zoomOnUser then falls back to the
        // first store. The toast appears only when both attempts fail.
        if (!getLocationWithNetwork()) {
            if (!getLocationWithGPS()) {
                Toast.makeText(this, "Nous n'avons pas accès à votre localisation", Toast.LENGTH_LONG).show();
            }
        }

        gMap.getUiSettings().setZoomControlsEnabled(true);
        gMap.getUiSettings().setRotateGesturesEnabled(false);
    }


    @Override
    public void onClick(View v) {
        // does nothing
    }

    //
    // private methods
    //

    private void setMapInfoWindowListener() {
        // A tap on a marker's info window then reaches onInfoWindowClick.
        gMap.setOnInfoWindowClickListener(this);
    }

    /**
     * Moves the camera from the network provider's last known fix and reports whether that was
     * possible; false lets onMapReady try GPS next.
     */
    private boolean getLocationWithNetwork() {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
        LocationManager lm = (LocationManager) this.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            try {
                zoomOnUser(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            } catch (SecurityException e) {
                // getLastKnownLocation throws SecurityException when location permission is not
                // granted, for example while the first permission request is still unanswered.
                Log.e("MagasinsMap", e.getLocalizedMessage());
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Same steps as getLocationWithNetwork, with the GPS provider; it is only reached when the
     * network attempt returned false.
     */
    private boolean getLocationWithGPS() {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
        LocationManager lm = (LocationManager) this.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            try {
                zoomOnUser(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            } catch (SecurityException e) {
                Log.e("MagasinsMap", e.getLocalizedMessage());
                return false;
            }
            return true;
        }
        return false;
    }

    protected synchronized void buildGoogleApiClient() {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
        // This activity receives the connection callbacks; connect() is asynchronous and its
        // result arrives in onConnected or onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
    }

    @Override
    public void onLocationChanged(Location location)
    {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
        // Keeps the newest fix and removes the previous user marker if one was set.
        mLastLocation = location;
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
        // Only records that the connection succeeded; no location request is made here.
        userLocObtained = true;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
    }

    private void checkLocationPermission()
    {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());

        // Nothing is requested when the permission is already granted. When Android reports that a
        // rationale should be shown, nothing is asked either, so the map stays without the
        // my-location layer.
        if (AKPermissionService.Companion.permissionForLocation(this) != AKPermission.GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                // The user already refused: the permission is not requested again.

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);

                // MY_PERMISSIONS_REQUEST_LOCATION is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }

        }
    }

    /**
     * Ajoute les marqueurs de chaque magasin sur la carte
     */
    private void setMap() {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
        // A store gets a marker only when its stock value is exactly "yes" (green), "limited"
        // (orange) or "no" (red); a null or any other value leaves it off the map, though zoom
        // still includes it in the camera bounds.
        for(int i=0; i<magasins.size(); i++) {
            Magasin magasin = magasins.get(i);
            // The stock value is looked up by store id.
            String stock = ProduitStocks.getStockForMagasin(magasin.getId());

            if (stock != null)
            {
                if (stock.equals("yes"))
                {
                    // The marker title is the store name, which the info-window adapter and
                    // onInfoWindowClick later use to find the store again.
                    markers.add(gMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinpoint_green))
                            .position(new LatLng(magasin.getLat(), magasin.getLng()))
                            .title(magasin.getNom())
                            .snippet(magasin.getAdresse1())));
                }
                else if (stock.equals("limited"))
                {
                    markers.add(gMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinpoint_orange))
                            .position(new LatLng(magasin.getLat(), magasin.getLng()))
                            .title(magasin.getNom())
                            .snippet(magasin.getAdresse1())));
                }
                else if (stock.equals("no"))
                {
                    markers.add(gMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinpoint_red))
                            .position(new LatLng(magasin.getLat(), magasin.getLng()))
                            .title(magasin.getNom())
                            .snippet(magasin.getAdresse1())));
                }
            }


        }

        // getInfoWindow returns a full custom view that replaces the default frame, so
        // getInfoContents returning null is never needed. The adapter is set again on each setMap
        // call.
        gMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {

                View view = getLayoutInflater().inflate(R.layout.map_info_window, null);

                TextView nom = (TextView) view.findViewById(R.id.tv_map_infoW_nom);
                TextView adr1 = (TextView) view.findViewById(R.id.tv_map_infoW_adr1);
                TextView adr2 = (TextView) view.findViewById(R.id.tv_map_infoW_adr2);
                TextView cp_ville = (TextView) view.findViewById(R.id.tv_map_infoW_cpVille);

                // The store is found again through the marker title, so store names are what link
                // a marker back to its data.
                Magasin magasin = AldalioHelper.getMagasinByTitle(magasins, marker.getTitle());
                // The window background and arrow use the same three stock values and colours as
                // the marker icons; any other value keeps the layout's default look.
                String stock = ProduitStocks.getStockForMagasin(magasin.getId());

                if (stock != null)
                {
                    if (stock.equals("yes"))
                    {
                        view.findViewById(R.id.rl_map_infoW).setBackgroundColor(AldalioDatas.stocksGreen);
                        ((ImageView) view.findViewById(R.id.iv_map_infoW_arrow)).setImageResource(R.drawable.aldalio_info_window_arrow_green);
                    }
                    else if (stock.equals("limited"))
                    {
                        view.findViewById(R.id.rl_map_infoW).setBackgroundColor(AldalioDatas.stocksOrange);
                        ((ImageView) view.findViewById(R.id.iv_map_infoW_arrow)).setImageResource(R.drawable.aldalio_info_window_arrow_orange);
                    }
                    else if (stock.equals("no"))
                    {
                        view.findViewById(R.id.rl_map_infoW).setBackgroundColor(AldalioDatas.stocksRed);
                        ((ImageView) view.findViewById(R.id.iv_map_infoW_arrow)).setImageResource(R.drawable.aldalio_info_window_arrow_red);
                    }
                }

                nom.setText(magasin.getNom());
                adr1.setText(magasin.getAdresse1());
                // An empty second address line hides its row instead of leaving a blank gap;
                // getAdresse2 must not return null here.
                if (magasin.getAdresse2().length() > 0)
                    adr2.setText(magasin.getAdresse2());
                else
                    adr2.setVisibility(View.GONE);
                cp_ville.setText(magasin.getCodePostal() + " " + magasin.getVille());

                return view;
            }

            @Override
            public View getInfoContents(Marker arg0) {
                return null;
            }
        });
    }

    private void updateMap() {
        // clear() removes every marker and circle on the map, so setMap can redraw without
        // duplicates before zoom fits the camera to all stores.
        gMap.clear();
        setMap();
        zoom();
    }

    /**
     * Ouvre une dialog quand on clique sur un marqueur. Qui affiche le nom du magasin, un options pour aller sur sa fiche et une option pour appeler le magasin
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        // Looks up the store by the marker title, the same way the info window does.
        showMagasinDialog(AldalioHelper.getMagasinByTitle(magasins, marker.getTitle()));
    }

    public void showMagasinDialog(final Magasin magasin)
    {
        // The dialog has the same three actions on every API level, but from Lollipop "Appeler" is
        // the negative button and "Annuler" the neutral one, while earlier versions swap those
        // two; "Fiche Magasin" is always the positive button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new AlertDialog.Builder(this)
                    .setTitle(magasin.getNom())
                    .setNegativeButton("Appeler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cantCall decides whether the device can place calls; if not, an
                            // error is shown instead of starting the dialer.
                            if (AldalioHelper.cantCall(ProduitStocksMap.this)) {
                                AldalioHelper.showCallError(ProduitStocksMap.this);
                            } else {
                                // ACTION_DIAL opens the dialer with the number filled in but does
                                // not place the call, so no call permission is needed.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ AldalioHelper.formatTel(magasin.getTel())));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    })
                    .setNeutralButton("Annuler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("Fiche Magasin", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MagasinDetailActivity.startMagasinDetail(magasin, ProduitStocksMap.this);
                        }
                    })
                    .create().show();
        }
        else {
            new AlertDialog.Builder(this).setTitle(magasin.getNom()).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setNeutralButton("Appeler", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (AldalioHelper.cantCall(ProduitStocksMap.this)) {
                        AldalioHelper.showCallError(ProduitStocksMap.this);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AldalioHelper.formatTel(magasin.getTel())));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }).setPositiveButton("Fiche Magasin", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MagasinDetailActivity.startMagasinDetail(magasin, ProduitStocksMap.this);
                }
            }).create().show();
        }
    }

    private void zoomOnUser(Location loc)
    {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
        // Without a fix, the camera centres on the first store at zoom level 8. With no stores it
        // stays where it is.
        if (loc == null)
        {
            if (magasins.size() > 0) {
                Magasin nearestStore = magasins.get(0);
                if (nearestStore == null)
                    return;

                Location defaultLocation = new Location("Aldalio");
                defaultLocation.setLatitude(nearestStore.getLat());
                defaultLocation.setLongitude(nearestStore.getLng());

                LatLng locLtLng=new LatLng(defaultLocation.getLatitude(),defaultLocation.getLongitude());

                // Use map camera for zoom
                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locLtLng, 8));

            }
            return;
        }

        // Stops when there are no stores, since the radius below is read from the last store.
        int position = magasins.size();
        if (position == 0)
            return;

        LatLng loc_latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
        // The invisible circle, centred on the user, is only used to read the radius back and is
        // removed right after.
        Circle circle = gMap.addCircle(new CircleOptions()
                .center(loc_latLng)
                .radius(magasins.get(position-1).getDistance())
                .strokeColor(Color.RED));
        circle.setVisible(false);
        double d = circle.getRadius();
        // The zoom is chosen so that 500 m fits level 16, with one level less for each doubling.
        // For example, 4000 m gives scale 8 and log2 equal to 3, so zoom 13; 250 m gives zoom 17.
        // A distance of 0 makes log return -Infinity, and the int cast then yields
        // Integer.MAX_VALUE.
        double scale = d / 500;
        int zoom = (int) (16 - Math.log(scale) / Math.log(2));
        circle.remove();

        // The camera centres on the user, not on the stores.
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc_latLng, zoom));
    }

    private void zoom()
    {
        Log.v(TraceHelper.getClass(this.getClass().getName()),TraceHelper.getMethodName());
        // With no stores the camera is not moved; with a single store the bounds reduce to one
        // point.
        if (magasins.size() > 0) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (Magasin magasin : magasins) {
                builder.include(new LatLng(magasin.getLat(), magasin.getLng()));
            }

            int padding = 100; // offset from edges of the map in pixels
            // newLatLngBounds with padding needs the map to be laid out already. That holds here
            // because zoom is only reached through updateMap from a later onStart.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);

            gMap.moveCamera(cu);
        }
    }
}
