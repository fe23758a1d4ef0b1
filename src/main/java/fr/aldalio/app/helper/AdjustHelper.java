/*
 * Initializes the Adjust attribution SDK once at launch and sends tracking events to it.
 * Development builds use the sandbox environment with INFO logging. Other builds use production
 * with logging suppressed, a delayed start and event buffering. A deep-link URI that arrives
 * before setup is kept in uriOnLaunch and forwarded by setupOnLaunch; after setup, appWillOpenUrl
 * forwards directly. Event methods run on the AsyncTask thread pool and send nothing unless
 * Aldalio.adjustActive is true when the task runs.
 */
package fr.aldalio.app.helper;

import android.app.Application;
import android.net.Uri;
import android.os.AsyncTask;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import fr.aldalio.app.Aldalio;

public class AdjustHelper {

    private static final String tokenKey = "YOUR_ADJUST_APP_TOKEN";

    static final String addToCartEventKey = "YOUR_ADD_TO_CART_EVENT_TOKEN";
    private static final String purchaseEventKey = "YOUR_PURCHASE_EVENT_TOKEN";
    private static final String showProductEventKey = "YOUR_SHOW_PRODUCT_EVENT_TOKEN";

    public static final String host = "3vum.adj.st";

    /**
     * Becomes true at the end of setupOnLaunch and is never reset, so it switches appWillOpenUrl
     * from buffering to forwarding.
     */
    private static boolean adjustSetup;
    /**
     * Holds at most one URI: a second call to appWillOpenUrl before setup overwrites the first.
     */
    private static Uri uriOnLaunch;

    public static void setupOnLaunch(Application application) {
        if (AldalioHelper.isInDevelopmentMode()) {
            AdjustConfig config = new AdjustConfig(application, tokenKey, AdjustConfig.ENVIRONMENT_SANDBOX);
            config.setLogLevel(LogLevel.INFO);
            Adjust.onCreate(config);
        } else {
            // The fourth argument allows the SUPRESS log level set below to take effect; the start
            // delay of 8 seconds and event buffering hold back sending in release builds.
            AdjustConfig config = new AdjustConfig(application, tokenKey, AdjustConfig.ENVIRONMENT_PRODUCTION, true);
            config.setLogLevel(LogLevel.SUPRESS);
            config.setDelayStart(8);
            config.setEventBufferingEnabled(true);
            Adjust.onCreate(config);
        }
        // Forward a uri received before Adjust was set up
        if (!adjustSetup && uriOnLaunch != null) {
            Adjust.appWillOpenUrl(uriOnLaunch);
        }

        // Set only after the buffered URI has been forwarded, so a URI arriving during setup is
        // still stored rather than lost.
        adjustSetup = true;
    }

    /**
     * Revenue is recorded in euros. The event then goes through sendEvent, which queues a second
     * background task and checks adjustActive again, so turning the flag off before either task
     * runs drops the event.
     */
    public static void sendPurchaseEvent(final double orderAmount) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (Aldalio.adjustActive) {
                    AdjustEvent event = new AdjustEvent(purchaseEventKey);
                    event.setRevenue(orderAmount, "EUR");
                    sendEvent(event);
                }
            }
        });

    }

    public static void sendProductSKU(final String sku) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (Aldalio.adjustActive) {
                    AdjustEvent event = new AdjustEvent(showProductEventKey);
                    // The SKU is attached as a partner parameter named "sku"; a null SKU is passed
                    // through as is.
                    event.addPartnerParameter("sku", sku);
                    sendEvent(event);
                }
            }
        });
    }

    private static void sendEvent(final AdjustEvent event) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (Aldalio.adjustActive) {
                    Adjust.trackEvent(event);
                }
            }
        });
    }

    /**
     * Package-private so other helpers can fire a plain event by token, such as addToCartEventKey,
     * without building an AdjustEvent themselves.
     */
    static void sendEvent(final String key) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (Aldalio.adjustActive) {
                    Adjust.trackEvent(new AdjustEvent(key));
                }
            }
        });
    }

    public static void appWillOpenUrl(Uri uri) {
        if (!adjustSetup) {
            uriOnLaunch = uri;    // save uri to forward on setup
        } else {
            Adjust.appWillOpenUrl(uri); // only run this if adjust was already initialized
        }
    }

}
