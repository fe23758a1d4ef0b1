// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): a client
// of the host program; connect() reports onConnected on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<Api> apis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
        apis = new ArrayList<>(builder.apis);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        // Binding to the services takes a round trip: the connection is reported after what the main thread
        // had already been asked to do (a map fragment's onMapReady, for one).
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.post(reportConnection);
            }
        });
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        connected = false;
    }

    private final Runnable reportConnection = new Runnable() {
        @Override
        public void run() {
            if (connected) return;
            // The stub reports a failed connection with code 13 when no API was added, whereas the
            // Play services builder already throws IllegalArgumentException from build() in that
            // case.
            if (apis.isEmpty()) {
                // A client must be built with at least one API.
                ConnectionResult result = new ConnectionResult(13);
                for (OnConnectionFailedListener listener : failedListeners) listener.onConnectionFailed(result);
                return;
            }
            connected = true;
            // Connecting here always succeeds once an API is present, and onConnectionSuspended is
            // never called, unlike Play services, which calls it when the service connection is
            // lost.
            for (ConnectionCallbacks callbacks : connectionCallbacks) callbacks.onConnected(null);
        }
    };

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
