// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): takes the
// events; while collection is enabled each one is written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        // Kept only in memory, unlike the real setting, which persists across app restarts.
        collectionEnabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Only writes the event to the log, unlike the real class, which queues it for upload to
        // Firebase.
        if (collectionEnabled) Log.i(TAG, "event " + name + " " + params);
    }

    public static final class Event {
        public static final String ADD_TO_CART = "add_to_cart";
        public static final String BEGIN_CHECKOUT = "begin_checkout";
        public static final String CHECKOUT_PROGRESS = "checkout_progress";
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
        public static final String REMOVE_FROM_CART = "remove_from_cart";
        public static final String SELECT_CONTENT = "select_content";
        public static final String VIEW_ITEM = "view_item";
        public static final String VIEW_ITEM_LIST = "view_item_list";

        private Event() {
        }
    }

    public static final class Param {
        public static final String CHECKOUT_OPTION = "checkout_option";
        public static final String CHECKOUT_STEP = "checkout_step";
        public static final String CREATIVE_NAME = "creative_name";
        public static final String CREATIVE_SLOT = "creative_slot";
        public static final String CURRENCY = "currency";
        public static final String ITEM_BRAND = "item_brand";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String PRICE = "price";
        public static final String QUANTITY = "quantity";
        public static final String SHIPPING = "shipping";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String VALUE = "value";

        private Param() {
        }
    }
}
