/*
 * Exercises the news home: its message dialog, carousel and tile modules, the screens each tile
 * opens, and how JSONAction maps action names to ActionHomeType. setUp only readies the server,
 * and each test launches its own Host. It does so either plainly through openHome or with
 * keepsHomeMessage so the home message dialog stays up. Repeated lists are addressed by view id
 * with a #n suffix and by row index. Outcomes are checked on the current activity, its intent,
 * texts and dialogs, and on host.external. One test reads the server's video tracking log from the
 * directory named by the server.dir system property.
 */
package fr.aldalio.app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import fr.aldalio.app.TestServer;
import fr.aldalio.app.controller.accueil.WebTVActivity;
import fr.aldalio.app.controller.catalogue.AldalioVideoPlayerActivity;
import fr.aldalio.app.controller.catalogue.CatalogueSearchResultActivity;
import fr.aldalio.app.controller.catalogue.ProduitDetailActivity;
import fr.aldalio.app.controller.compte.megacarte.MegacarteActivity;
import fr.aldalio.app.controller.informations.InfosWebViewActivity;
import fr.aldalio.app.host.Host;
import fr.aldalio.app.model.jsonView.ActionHomeType;
import fr.aldalio.app.model.jsonView.JSONAction;
import fr.aldalio.app.view.jsonView.JSONActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** The news home, its tiles, videos and JSON pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsJobsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // No Host is launched here, because the tests differ in how they launch it.
        TestServer.ensureStarted();
    }

    /**
     * Counts items through the RecyclerView adapter rather than its children, so rows not laid out
     * on screen still count.
     */
    private static int rows(View list) {
        return ((RecyclerView) list).getAdapter().getItemCount();
    }

    private void openHome() {
        host = new Host().launch();
    }

    @Test
    public void homeShowsCarouselModulesBadgesAndMessage() {
        // keepsHomeMessage is used so the home message dialog is there to read and tap.
        host = new Host().keepsHomeMessage().launch();
        assertTrue(host.texts(), host.texts().contains("Découvrir"));
        host.tap("tv_pm_dialog_action");
        // The dialog's action opens an external address and closes the dialog.
        assertEquals("https://www.shop.example", host.external.get(host.external.size() - 1).getDataString());
        assertNull(host.dialog());
        assertEquals(3, ((ViewPager) host.find("vp_actualites")).getAdapter().getCount());
        assertTrue(host.find("cpi_accueil_top").isShown());
        assertTrue(host.texts().contains("Nos sélections") && host.texts().contains("Vidéos et infos"));
        // #1 and #2 select the first and second of the repeated rv_actus lists.
        assertEquals(3, rows(host.find("rv_actus#1")));
        assertEquals(5, rows(host.find("rv_actus#2")));
        // the first tile holds the picture Ion downloaded: the server's 96x64 PNG in the colour of switch.jpg's path
        Bitmap tile = ((BitmapDrawable) ReflectionHelpers.callInstanceMethod(
                ((ImageView) host.find("iv_actus_module")).getDrawable(), "getCurrentDrawable")).getBitmap();
        // The size and the pixel at (48, 32), the centre of a 96x64 image, are joined into one
        // string so a failure prints all three values at once.
        assertEquals("96x64 ff477ad2", tile.getWidth() + "x" + tile.getHeight() + " " + Integer.toHexString(tile.getPixel(48, 32)));
    }

    @Test
    public void loggedInFullAccountGetsItsCardSlidingIn() {
        // Credentials are stored before launch so the app starts signed in; commit() writes
        // synchronously, so the launch already sees them.
        RuntimeEnvironment.getApplication().getSharedPreferences("comptePrefs", 0).edit().putString("prefEmail", "jean.dupont@mail.example")
                .putString("prefPassword", "dupont75").commit();
        host = new Host().keepsHomeMessage().launch();
        assertTrue(host.texts(), host.texts().contains("Bonjour Jean !"));
        host.tap("tv_pm_dialog_cancel");
        // Polls in 200 ms waits for up to 10 seconds of wall time until the card frame is shown.
        // The loop ends either way, so if the frame never appears the following tap is where the
        // test fails.
        long end = System.currentTimeMillis() + 10000;
        while (!host.current().findViewById(fr.aldalio.app.R.id.fl_actualites_megacarte).isShown() && System.currentTimeMillis() < end) {
            host.waitFor(200);
        }
        host.tap("iv_actualites_megacarte");
        host.current(MegacarteActivity.class);
    }

    /**
     * Instrumenting the accueil package routes its clock calls through Robolectric, so
     * ShadowSystemClock.advanceBy moves the time the home screen measures.
     */
    @Test
    @Config(instrumentedPackages = "fr.aldalio.app.controller.accueil") // its clock is the device's
    public void messageOnceAndRefreshAfter24Hours() {
        host = new Host().keepsHomeMessage().launch();
        host.tap("tv_pm_dialog_cancel");
        View rows = host.find("rv_actus#1");
        assertEquals(View.VISIBLE, ((RecyclerView) rows).getLayoutManager().findViewByPosition(0)
                .findViewById(fr.aldalio.app.R.id.iv_actus_module_bonus).getVisibility());
        host.menu("Informations").back();
        // Leaving and returning within the day keeps the same list view, so the home is not
        // rebuilt.
        assertSame(rows, host.find("rv_actus#1"));
        // After 24 hours the same round trip produces a new list view, meaning the home reloaded,
        // while the message dialog does not come back.
        ShadowSystemClock.advanceBy(Duration.ofHours(24));
        host.menu("Informations").back();
        assertNotSame(rows, host.find("rv_actus#1"));
        assertNull(host.dialog());
    }

    @Test
    public void tilesFireTheirActions() throws Exception {
        openHome();
        // Carousel row 0 opens a product sheet; the tile rows after it each lead to a different
        // action type.
        host.row("vp_actualites", 0);
        assertTrue(host.current(ProduitDetailActivity.class) != null && host.texts().contains("Aventures Boréales"));
        host.back().row("rv_actus#1", 0);
        assertEquals("Tout Switch", host.current(CatalogueSearchResultActivity.class).getTitle().toString());
        host.back().row("rv_actus#2", 3);
        host.current(InfosWebViewActivity.class);
        host.back().row("rv_actus#2", 4);
        assertEquals("https://www.shop.example", host.external.get(host.external.size() - 1).getDataString());

        // Offline, the JSON-page tile shows a dialog instead of opening the page.
        host.offline().row("rv_actus#2", 2);
        assertNotNull(host.dialog());
    }

    @Test
    public void videoTileAndWebTvChain() throws Exception {
        openHome();
        host.row("rv_actus#2", 0);
        assertTrue(host.current(AldalioVideoPlayerActivity.class).getIntent().getStringExtra("VideoIntent")
                .contains("/videos/v101.mp4"));
        // The server writes its tracking log under server.dir, and the tile's start must have been
        // logged for v101.
        String tracking = new String(Files.readAllBytes(Paths.get(System.getProperty("server.dir"),
                "data/outside/video_tracking.log")), StandardCharsets.UTF_8);
        assertTrue(tracking, tracking.contains("v101 ") && tracking.contains(" start "));
        host.back().row("rv_actus#2", 1);
        // The web TV tile starts at position 0 and videoEnds moves it to 1, so playback chains to
        // the next video; back then lands on the WebTVActivity list.
        assertEquals(0, host.current(AldalioVideoPlayerActivity.class).getIntent().getIntExtra("webTVPosition", -1));
        host.videoEnds();
        assertEquals(1, host.current(AldalioVideoPlayerActivity.class).getIntent().getIntExtra("webTVPosition", -1));
        host.back();
        assertTrue(host.current(WebTVActivity.class) != null && host.texts().contains("Aventures Boréales - Gameplay"));
    }

    @Test
    public void jsonPageShowsItsElementsAndTheirActions() {
        openHome();
        host.row("rv_actus#2", 2);
        assertEquals("Guide de Noël", host.current(JSONActivity.class).getTitle().toString());
        assertTrue(host.texts().contains("Nos idées cadeaux") && host.texts().contains("pour toute la famille"));
        // Row 1 of the JSON elements carries an action that opens a product sheet.
        host.row("ll_json_elements", 1);
        assertTrue(host.current(ProduitDetailActivity.class) != null && host.texts().contains("Console Switch Néon"));
    }

    @Test
    public void actionChosenByName() throws Exception {
        // Each pair is a raw name and the expected constant name. The lower-case showurl and the
        // empty name both fall to NONE, so the match is exact and case-sensitive.
        String[][] cases = {{"getURL", "GET_URL"}, {"showProduct", "SHOW_PRODUCT"}, {"showVideo", "SHOW_VIDEO"},
                {"showURL", "SHOW_URL"}, {"searchCatalogue", "SEARCH_CATALOGUE"}, {"showJSONView", "SHOW_JSON_VIEW"},
                {"showurl", "NONE"}, {"", "NONE"}};
        for (String[] c : cases) {
            JSONAction action = new JSONAction(new JSONObject().put("name", c[0]).put("target", "t"));
            assertEquals(c[0], ActionHomeType.valueOf(c[1]), action.typeGet());
        }
        // A null JSONObject also yields NONE rather than throwing.
        assertEquals(ActionHomeType.NONE, new JSONAction(null).typeGet());
    }
}
