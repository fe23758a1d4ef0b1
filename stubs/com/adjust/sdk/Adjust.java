// Stand-in for the Adjust SDK (com.adjust.sdk.Adjust): takes the app's attribution calls and
// writes them to the log at the configured level; nothing is sent.
package com.adjust.sdk;

import android.net.Uri;
import android.util.Log;

public final class Adjust {

    private static final String TAG = "Adjust";
    private static AdjustConfig config;
    private static boolean resumed;

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (config != null) {
            log(Log.WARN, "Adjust already initialized");
            return;
        }
        config = adjustConfig;
        log(Log.INFO, "started in " + config.environment + " (delay " + config.delayStart + " s, buffering "
                + config.eventBufferingEnabled + ")");
    }

    public static synchronized void onResume() {
        // Only a flag read by trackEvent's log text; the Adjust SDK uses onResume and onPause to
        // track sessions.
        resumed = true;
    }

    public static synchronized void onPause() {
        resumed = false;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.e(TAG, "Adjust not initialized, event dropped: " + event);
            return;
        }
        log(Log.INFO, "tracked " + event + (resumed ? "" : " (in background)"));
    }

    public static synchronized void appWillOpenUrl(Uri uri) {
        if (config == null) {
            Log.e(TAG, "Adjust not initialized, deep link dropped: " + uri);
            return;
        }
        log(Log.INFO, "deep link " + uri);
    }

    private static void log(int priority, String message) {
        if (config == null || priority >= config.logLevel.androidLogLevel) Log.println(priority, TAG, message);
    }
}
