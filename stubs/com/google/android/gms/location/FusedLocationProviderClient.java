// Stand-in for Google Play services (com.google.android.gms.location.FusedLocationProviderClient):
// the fused provider answers from Android's LocationManager (the newest last known fix of its
// providers, and the fixes its providers report).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public Task<Location> getLastLocation() {
        Task<Location> task = new Task<>();
        try {
            // The task is settled before it is returned, whereas the fused provider completes it
            // later.
            task.setResult(lastKnownLocation(context));
        } catch (SecurityException e) {
            task.setException(e);
        }
        return task;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        Task<Void> task = new Task<>();
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || callback == null) {
            task.setException(new IllegalStateException("No location service"));
            return task;
        }
        removeLocationUpdates(callback);
        if (looper == null) looper = Looper.getMainLooper();
        LocationListener listener = new LocationListener() {
            private Location last;

            @Override
            public void onLocationChanged(Location location) {
                // A fix reported by several providers (e.g. gps and passive) is delivered once.
                if (listeners.get(callback) != this || location == null || sameFix(location, last)) return;
                last = location;
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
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
        };
        listeners.put(callback, listener);
        boolean available = false;
        try {
            List<String> providers = manager.getAllProviders();
            for (String provider : providers) {
                // Only the request's fastest interval is passed on, with no minimum distance; the
                // request's priority is unused, unlike the fused provider, which chooses its
                // sources by it.
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener, looper);
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && manager.isProviderEnabled(provider)) {
                    available = true;
                }
            }
        } catch (SecurityException e) {
            listeners.remove(callback);
            manager.removeUpdates(listener);
            task.setException(e);
            return task;
        }
        final LocationAvailability availability = new LocationAvailability(available);
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.containsKey(callback)) callback.onLocationAvailability(availability);
            }
        });
        task.setResult(null);
        return task;
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Task<Void> task = new Task<>();
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) manager.removeUpdates(listener);
        }
        task.setResult(null);
        return task;
    }

    private static boolean sameFix(Location a, Location b) {
        return b != null && a.getTime() == b.getTime() && a.getLatitude() == b.getLatitude()
                && a.getLongitude() == b.getLongitude();
    }
}
