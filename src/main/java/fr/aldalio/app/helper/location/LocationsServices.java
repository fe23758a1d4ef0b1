/*
 * connect posts its work to the main looper, so every observer call arrives after connect()
 * returns. That work marks the service connected and checks the GPS and network providers. With
 * permission granted, it keeps the newest last-known fix among the enabled providers and
 * subscribes to each of them. disconect clears the connected flag, any connect still pending and
 * all subscriptions, and the flag makes later fixes be ignored.
 */
package fr.aldalio.app.helper.location;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import fr.aldalio.app.helper.AKPermissionService;
import fr.aldalio.app.helper.AldalioHelper;

/**
 * Connection to the device's location services (Android's LocationManager). While connected, the
 * last known fix and each new one become the user location (AldalioHelper.setUserLocation).
 * The observer is told, after connect() returns, on the main thread: onProvidersControlsFailed
 * when no provider is enabled, then onLocationServiceConnected, or onConnectionFailed when the
 * device has no location service.
 */
public class LocationsServices implements LocationListener {

    private final Activity activity;
    private final LocationManager locationManager;
    /**
     * Posts to the main looper, so the observer runs on the main thread whatever thread calls
     * connect.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationServiceObserver observer;
    private boolean connected;

    public LocationsServices(Activity activity) {
        this.activity = activity;
        // A null activity gives a null manager, and connect then reports onConnectionFailed.
        this.locationManager = activity == null ? null
                : (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationServicesObserver(LocationServiceObserver observer) {
        this.observer = observer;
    }

    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (locationManager == null) {
                    if (observer != null) observer.onConnectionFailed();
                    return;
                }
                connected = true;
                boolean providersEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // With no provider enabled, the observer gets onProvidersControlsFailed and then
                // still onLocationServiceConnected, with no updates requested. Without the
                // permission it gets only onLocationServiceConnected.
                if (!providersEnabled && observer != null) observer.onProvidersControlsFailed();
                if (providersEnabled && ContextCompat.checkSelfPermission(activity, AKPermissionService.locationPermission)
                        == PackageManager.PERMISSION_GRANTED) {
                    Location best = null;
                    for (String provider : locationManager.getProviders(true)) {
                        Location location = locationManager.getLastKnownLocation(provider);
                        // The newest fix wins: a GPS fix with time 1000 loses to a network fix
                        // with time 5000.
                        if (location != null && (best == null || location.getTime() > best.getTime())) {
                            best = location;
                        }
                        // Updates at most every 1000 ms, with no minimum distance, from each
                        // enabled provider.
                        locationManager.requestLocationUpdates(provider, 1000, 0, LocationsServices.this);
                    }
                    if (best != null) AldalioHelper.setUserLocation(best);
                }
                if (observer != null) observer.onLocationServiceConnected();
            }
        });
    }

    public void disconect() {
        connected = false;
        // Removes a connect that has not run yet, so the observer is not called after
        // disconnecting.
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes delivered after disconect are dropped by the flag.
        if (connected) AldalioHelper.setUserLocation(location);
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
}
