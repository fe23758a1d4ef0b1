/*
 * Drives the app through a Host under Robolectric, against a running TestServer, to check the
 * brand presentation, the information screen and the loyalty programme screens. Before each test,
 * setUp makes sure the server is up and launches a fresh Host. Taps and menu calls then chain on
 * that Host. Results are read from the current activity, its texts, dialogs and toasts, or from
 * the last entry of host.external. The social-link test installs two packages partway through, so
 * its second pair of taps sees those apps as present.
 */
package fr.aldalio.app.informations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;

import com.google.android.youtube.player.YouTubePlayerView;

import fr.aldalio.app.TestServer;
import fr.aldalio.app.controller.accueil.BrandPresentationActivity;
import fr.aldalio.app.controller.informations.InfosWebViewActivity;
import fr.aldalio.app.controller.informations.InformationsActivity;
import fr.aldalio.app.controller.informations.ProgramFidDetailActivity;
import fr.aldalio.app.host.Host;
import fr.aldalio.app.model.information.ProgramFidDetail;
import fr.aldalio.app.view.YoutubeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** The brand presentation, the information screen and the loyalty programme. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InformationJobsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // The server is readied before the Host launches, so the app can reach it from its first
        // screen.
        TestServer.ensureStarted();
        host = new Host().launch();
    }

    /**
     * Reads the last entry of host.external and prefers its data URI, falling back to the
     * EXTRA_TEXT extra. This lets a view intent and a text share both be compared as one plain
     * string.
     */
    private String lastExternal() {
        Intent intent = host.external.get(host.external.size() - 1);
        return intent.getDataString() != null ? intent.getDataString() : intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void brandVideoPageAndSharing() {
        host.menu("Aldalio Zing").tap("iv_brand_video");
        assertEquals("89Z8NGhXPXE", ((YouTubePlayerView) host.find("youtube_view")).getVideoId());
        // back() returns to the brand presentation; the know-more link is then read from the
        // outgoing intent.
        host.back().tap("brand_presentation_know_more");
        assertEquals("http://www.store.example/corporate/index.php", lastExternal());
        host.current(BrandPresentationActivity.class);
        // The menu action on the same screen sends its own link, which lastExternal reads from
        // whichever of data or EXTRA_TEXT carries it.
        host.menu("main_action_brand");
        assertEquals("http://www.store.example/corporate/projet.php", lastExternal());
    }

    @Test
    public void informationScreen() throws Exception {
        host.menu("Informations");
        host.current(InformationsActivity.class);
        // All visible texts are joined and used as the assertion message, so a failure prints the
        // whole screen.
        String texts = host.texts();
        assertTrue(texts, texts.contains("Version ") && texts.contains("Avec plus de 152 000 fans")
                && texts.contains("Avec plus de 48 000 followers"));
        host.tap("fl_infos_cgv");
        assertEquals("https://www.shop.example/cgv",
                host.current(InfosWebViewActivity.class).getIntent().getStringExtra("urlWebViewKeyURL"));
        // The support mail arrives wrapped: the last intent holds the mail intent in EXTRA_INTENT,
        // as a chooser does, and the scheme-specific part of its mailto data is just the address.
        host.back().tap("fl_contacts_email_support");
        Intent mail = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("appsupport@shop.example", mail.getData().getSchemeSpecificPart());

        // With the Host offline, tapping the grade button must raise a dialog.
        host.offline().tap("information_grade_button");
        assertNotNull(host.dialog());
    }

    @Test
    public void facebookAndTwitterInTheirAppElseOnTheWeb() {
        // No app package is installed yet, so both links go to the mobile web addresses.
        host.menu("Informations").tap("fl_contacts_fb");
        assertEquals("https://touch.facebook.com/ExampleShop", lastExternal());
        host.tap("fl_contacts_twitter");
        assertEquals("https://mobile.twitter.com/ExampleShop", lastExternal());
        // Installing both packages into Robolectric's shadow package manager makes the app see
        // them, so the same two taps now give each app's own URI scheme.
        for (String app : new String[] {"com.facebook.katana", "com.twitter.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(host.app().getPackageManager()).installPackage(info);
        }
        host.tap("fl_contacts_fb");
        assertEquals("fb://page/000000000000", lastExternal());
        host.tap("fl_contacts_twitter");
        assertEquals("twitter://user?screen_name=ExampleShop", lastExternal());
    }

    @Test
    public void loyaltyTierOpensItsImages() {
        // row(..., 2) picks the third tier of the list; the action bar title and the pager's page
        // count show which tier opened.
        host.menu("Informations").tap("fl_infos_fidelity").row("programfid_ll_items", 2);
        assertEquals("Carte Premium", host.current(ProgramFidDetailActivity.class).getSupportActionBar().getTitle());
        assertEquals(3, ((ViewPager) host.find("vp_bottom")).getAdapter().getCount());
    }

    @Test
    public void tierJsonParsing() {
        // loadJson is called directly with the current activity as context; host.idle() lets the
        // download and the activity start it causes finish before the intent is read.
        Context context = host.current();
        new ProgramFidDetail(0, "", "", "https://static.example/images/fidelite/zing.json").loadJson(context);
        host.idle();
        Intent detail = host.current(ProgramFidDetailActivity.class).getIntent();
        assertEquals("https://static.example/images/fidelite/zing/top.png", detail.getStringExtra("EXTRA_TOP_IMAGE_URL"));
        // The default of 0 would fail this check, so a missing ratio extra is caught; the 1e-9
        // delta only absorbs double rounding.
        assertEquals(0.4, detail.getDoubleExtra("EXTRA_TOP_IMAGE_RATIO", 0), 1e-9);
        ArrayList<String> images = detail.getStringArrayListExtra("EXTRA_SCROLL_IMAGES_URLS");
        assertTrue(images.size() > 0 && images.get(0).startsWith("https://static.example/images/fidelite/zing/"));

        // A second JSON address ends in the failure toast instead of a new detail screen.
        new ProgramFidDetail(0, "", "", "https://static.example/images/fidelite/none.json").loadJson(context);
        host.idle();
        assertEquals("Le chargement a échoué", host.toast());
    }
}
