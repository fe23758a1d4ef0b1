/*
 * Checks that push messages handled by GcmIntentService become notifications which, when opened,
 * lead to the screen named by the message's target and value. Each test makes sure the shared
 * TestServer is running. It builds the message data with message(), pushes it through a Host, then
 * reads back the posted notifications and the activity now in front. The second test also calls
 * the service's onHandleIntent directly with an intent that has no data, and expects no
 * notification from it.
 */
package fr.aldalio.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import fr.aldalio.app.R;
import fr.aldalio.app.TestServer;
import fr.aldalio.app.controller.catalogue.ProduitDetailActivity;
import fr.aldalio.app.controller.magasins.MagasinDetailActivity;
import fr.aldalio.app.helper.GcmIntentService;
import fr.aldalio.app.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

/** A push message becomes a notification that opens the app on the message's action. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushJobsTest {

    @Before
    public void setUp() throws Exception {
        // Called before each test, so every test can count on the server running whatever order
        // JUnit runs them in.
        TestServer.ensureStarted();
    }

    /**
     * Builds the data of one push: a fixed title and text, the action name in "target" and its
     * argument in "value", e.g. target showStore with value 102 for a shop.
     */
    private static Bundle message(String target, String value) {
        Bundle data = new Bundle();
        data.putString("title", "Aldalio");
        data.putString("message", "Nouveauté en magasin");
        data.putString("target", target);
        data.putString("value", value);
        return data;
    }

    @Test
    public void pushedMessageOpensTheShopItNames() {
        Host host = new Host().launch();
        // The empty default makes a missing "registered" key fail the same way as an empty one.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("gcm", 0).getString("registered", "").isEmpty());
        host.push(message("showStore", "102"));
        Notification notification = host.notifications().get(0);
        // The notification body is the bundle's "message" string, not its title.
        assertEquals("Nouveauté en magasin", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        host.openNotification(0);
        host.current(MagasinDetailActivity.class);
    }

    @Test
    public void onlyAMessageWithDataIsNotified() throws Exception {
        Host host = new Host();
        // A GCM receive intent whose extras are replaced by an empty bundle, so the message
        // carries no data at all.
        Intent empty = new Intent("com.google.android.c2dm.intent.RECEIVE").replaceExtras(new Bundle());
        // onHandleIntent is protected in IntentService, so it is found by reflection and made
        // accessible, then run on a service Robolectric built without starting it.
        Method handle = GcmIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildIntentService(GcmIntentService.class, empty).create().get(), empty);
        assertTrue(host.notifications().isEmpty());
        host.push(message("showProduct", "10003"));
        Notification notification = host.notifications().get(0);
        assertEquals(R.drawable.ic_notif, notification.getSmallIcon().getResId());
        // shadowOf exposes the intent saved in the notification's PendingIntent, so the action and
        // value can be checked as extras before the notification is opened.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("showProduct", open.getStringExtra("urlSchemeAction"));
        assertEquals("10003", open.getStringExtra("urlSchemeValue"));
        host.openNotification(0).current(ProduitDetailActivity.class);
    }
}
