/*
 * Shows one store, passed in the launching intent, on a Google map and frames the camera from the
 * user's last known position. onCreate reads the store and requests the map asynchronously.
 * onMapReady then enables the my-location layer when allowed, chooses the camera position by
 * trying the network provider, then GPS, then the store itself, and adds one pin for the store to
 * markers. zoomOnUser does the framing in all three cases. onStart does nothing on the first start
 * and, on later starts, resets the icons of the pins in markers.
 */
package fr.aldalio.app.controller.magasins;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.aldalio.app.BasicFragmentActivity;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.AKPermission;
import fr.aldalio.app.helper.AKPermissionService;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.model.Magasin;

import java.util.ArrayList;
import java.util.List;

public class MagasinDetailMap extends BasicFragmentActivity implements OnMapReadyCallback, View.OnClickListener {
    //Objects

    Magasin magasin;
    /**
     * Pins placed on the map. onMapReady adds the single store pin and updateMap walks the list.
     */
    private List<Marker> markers;
    /**
     * Stays true only until the end of the first onStart, so updateMap runs when the user returns
     * to the activity but not when it first starts.
     */
    private boolean isFirstLaunch = true;
    /**
     * Set in onMapReady. zoomOnUser and both location helpers use it and are only called from
     * there.
     */
    GoogleMap gMaps;





    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magasin_detail_map);

        // Requires the launching intent to carry extras with a Serializable Magasin under this
        // key; getExtras() alone would be null otherwise.
        magasin = (Magasin)getIntent().getExtras().getSerializable("magasinKey");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_magasin_detail_map);
        // The map is delivered later to onMapReady, and all work on gMaps starts there.
        mapFragment.getMapAsync(this);

        markers = new ArrayList<>();

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        if(!isFirstLaunch) {
            updateMap();
        }
        isFirstLaunch = false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.

                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMaps = googleMap;
        // From API 23 location permission is granted at runtime, so the my-location layer is
        // switched on only once it has been granted. Older versions grant it at install.
        if (Build.VERSION.SDK_INT >= 23) {
            if(AKPermissionService.Companion.permissionForLocation(this) == AKPermission.GRANTED) {
                gMaps.setMyLocationEnabled(true);
            }
        }
        else {
            gMaps.setMyLocationEnabled(true);
        }


        // The network provider is tried first and GPS only as a fallback. If neither is enabled or
        // permission is refused, the camera is centred on the store instead.
        if(!getLocationWithNetwork()) {
            if(!getLocationWithGPS()) {
                Toast.makeText(this,"Nous n'avons pas accès à votre localisation",Toast.LENGTH_LONG).show();
                zoomOnUser(null);
            }
        }
        // The store pin is added after the camera has moved. Tapping it shows the store name and
        // first address line.
        markers.add(gMaps.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinpoint_default))
                .position(new LatLng(magasin.getLat(), magasin.getLng()))
                .title(magasin.getNom())
                .snippet(magasin.getAdresse1())));

        gMaps.getUiSettings().setZoomControlsEnabled(true);
        gMaps.getUiSettings().setRotateGesturesEnabled(false);

    }

    /**
     * Returns true when the network provider is enabled and reading it raised no
     * SecurityException, even when no last location is stored; zoomOnUser then receives null and
     * centres on the store. Returns false when the provider is off or the read is refused, which
     * makes onMapReady try GPS.
     */
    private boolean getLocationWithNetwork() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LocationManager locationManagerNet = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if(locationManagerNet.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            try {
                Location locNetwork = locationManagerNet.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                zoomOnUser(locNetwork);
            }
            catch (SecurityException e) {
                Log.e("MagasinsMap", e.getLocalizedMessage());
                return false;
            }
        }
        else
            return false;
        return true;

    }

    /**
     * Same contract as getLocationWithNetwork, using the GPS provider. onMapReady calls it only
     * after the network attempt returned false.
     */
    private boolean getLocationWithGPS() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                Location locGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                zoomOnUser(locGPS);
            }
            catch (SecurityException e) {
                Log.e("MagasinsMap", e.getLocalizedMessage());
                return false;
            }

        }
        else
            return false;
        return true;

    }

    private void zoomOnUser(Location location) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        // With no user position, the camera centres on the store at a fixed zoom of 8, or stays
        // where it is when there is no store.
        if ( location == null ) {
            if(magasin == null) {
                return;
            }
            Location dumpLoc = new Location("Aldalio");
            dumpLoc.setLatitude(magasin.getLat());
            dumpLoc.setLongitude(magasin.getLng());
            LatLng latLng2 = new LatLng(
                    dumpLoc.getLatitude(),
                    dumpLoc.getLongitude());



            gMaps.moveCamera((CameraUpdateFactory.newLatLngZoom(latLng2, 8)));
            return;
        }





        LatLng latLng = new LatLng(
                location.getLatitude(),
                location.getLongitude());
        // The hidden circle has the store's distance as its radius. It is read once for that
        // radius and removed right away.
        Circle circle = gMaps.addCircle(new CircleOptions()
                .center(latLng)
                .radius(magasin.getDistance())
                .strokeColor(Color.RED));
        circle.setVisible(false);
        // Zoom 16 fits a 500 m radius, and each doubling of the radius lowers it by one. For 4000
        // m: 4000/500 = 8, log2 8 = 3, zoom 13. For 3000 m: log2 6 ≈ 2.58, giving 13.42, which the
        // cast truncates to 13. A radius under 500 m gives a zoom above 16.
        int zoom = (int) (16 - Math.log(circle.getRadius() / 500) / Math.log(2));
        circle.remove();

        // The camera centres on the user, not on the store. The store affects the framing only
        // through the zoom.
        gMaps.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));

    }


    /**
     * Sets every pin in markers back to the default icon. Pins are neither added nor moved.
     */
    private void updateMap() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        for(Marker thisMarker : markers) {
            thisMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinpoint_default));
        }
    }

}
