/*
 * Exercises the app's start-up against the local test server: first launch with a stored account,
 * the bottom tabs, the error screen with its offline card, the server's bonjour error codes,
 * version checks of the catalogue and shop files, and links in the app's own scheme or as Adjust
 * links. Some tests edit the server's config.json through withConfig, which restores the file
 * afterwards, so the changed answer holds only while its runnable runs. Credentials are put in the
 * "comptePrefs" preferences with storeAccount before a launch that should restore the account.
 */
package fr.aldalio.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.BottomNavigationView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.TestServer;
import fr.aldalio.app.controller.MainActivityKT;
import fr.aldalio.app.controller.accueil.ActualitesWebViewActivity;
import fr.aldalio.app.controller.catalogue.ProduitDetailActivity;
import fr.aldalio.app.controller.compte.commandes.CommandesActivity;
import fr.aldalio.app.controller.compte.derniersAchats.DerniersAchatsActivity;
import fr.aldalio.app.controller.compte.megacarte.MegacarteOfflineActivity;
import fr.aldalio.app.controller.magasins.MagasinDetailActivity;
import fr.aldalio.app.controller.splashscreen.ErrorActivity;
import fr.aldalio.app.helper.AldalioHelperKT;
import fr.aldalio.app.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The start (splash, first launch, account), the error screen with the offline card, links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {

    /**
     * File that withConfig edits; the server.dir system property picks the folder, target/server
     * by default.
     */
    private static final Path CONFIG = Paths.get(System.getProperty("server.dir", "target/server"), "data/ws/config.json");

    @Before
    public void setUp() throws Exception {
        TestServer.ensureStarted();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * commit() writes synchronously, so the values are stored before the app launched next reads
     * them.
     */
    private static void storeAccount(String email, String password) {
        app().getSharedPreferences("comptePrefs", 0).edit().putString("prefEmail", email)
                .putString("prefPassword", password).commit();
    }

    /** Runs with the web service's configuration changed, then puts it back. */
    private static void withConfig(String from, String to, Runnable run) throws Exception {
        // The whole original text is kept so the finally block can write it back even when the
        // edit or the run throws.
        String original = new String(Files.readAllBytes(CONFIG), StandardCharsets.UTF_8);
        try {
            // replaceFirst treats from as a regular expression, hence regex text such as
            // BONJOUR_ERROR; if nothing matches, the file is rewritten unchanged and the run sees
            // the usual config.
            Files.write(CONFIG, original.replaceFirst(from, to).getBytes(StandardCharsets.UTF_8));
            run.run();
        } finally {
            Files.write(CONFIG, original.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Regex for the start of the bonjour entry with any numeric code and any spacing after the
     * brace, e.g. "bonjour": {\n "error": 42, matches.
     */
    private static final String BONJOUR_ERROR = "\"bonjour\": \\{\\s*\"error\": \\d+,";

    /**
     * Replacement text with a fixed code: 11 gives "bonjour": {"error": 11, which replaceFirst
     * inserts as is, since it holds no $ or backslash.
     */
    private static String bonjourError(int code) {
        return "\"bonjour\": {\"error\": " + code + ",";
    }

    @Test
    public void firstLaunchUpdatesFilesRestoresAccountAndOpensNews() {
        storeAccount("jean.dupont@mail.example", "dupont75");
        Host host = new Host().launch();
        MainActivityKT main = host.current(MainActivityKT.class);
        BottomNavigationView tabs = main.findViewById(R.id.navigation);
        // Five tabs while in-app sales are on; noBasketTabWithoutInAppSales expects four when the
        // config turns them off.
        assertEquals(5, tabs.getMenu().size());
        assertEquals(R.id.navigation_1_news, tabs.getSelectedItemId());
        assertTrue(((Aldalio) host.app()).userIsConnected());
        SharedPreferences prefs = app().getSharedPreferences("MY_PREFS", 0);
        // The bundled files are version 1 (see versionComparisonAndFirstLaunchCopy), so version 2
        // for both shows the start fetched the server's files.
        assertEquals(2, prefs.getInt("PREFS_CATALOGUE_VERSION", -1));
        assertEquals(2, prefs.getInt("PREFS_MAGASINS_VERSION", -1));
        assertTrue(new File(app().getExternalFilesDir("saved.4.5.0"), "magasins.json").isFile());
    }

    @Test
    public void noBasketTabWithoutInAppSales() throws Exception {
        Host host = new Host();
        // Only the launch runs under the edited config; the tab count is read afterwards from the
        // activity already started.
        withConfig("\"inAppSales\": true", "\"inAppSales\": false", host::launch);
        BottomNavigationView tabs = host.current(MainActivityKT.class).findViewById(R.id.navigation);
        assertEquals(4, tabs.getMenu().size());
    }

    @Test
    public void serverDownShowsErrorScreenWithOfflineCardAndRetry() throws Exception {
        storeAccount("jean.dupont@mail.example", "dupont75");
        // This first launch is online and succeeds; the error comes from opening the app again by
        // link while offline.
        Host host = new Host().launch();
        // the device has no network: the app opened again cannot start
        host.offline().link("aldalio://open?action=openApp");
        host.current(ErrorActivity.class);
        assertTrue(host.texts().contains(app().getString(R.string.error_launch_no_connexion_msg)));
        host.tap("fl_error_megacarte");
        // The offline card screen receives an "account" extra, which depends on the account stored
        // at the start of the test.
        assertTrue(host.current(MegacarteOfflineActivity.class).getIntent().hasExtra("account"));
        // Back to the error screen, network restored, and the retry button must then reach the
        // main screen.
        host.back().online().tap("fl_error_btn");
        host.current(MainActivityKT.class);
    }

    @Test
    public void bonjourErrorCodesAndBadCredentials() throws Exception {
        // 11: the error screen carries the server's texts, its button opens the server's URL
        Host host = new Host();
        // Code 11 applies only inside the lambda, so every check that depends on it sits there.
        withConfig(BONJOUR_ERROR, bonjourError(11), () -> {
            host.launch();
            assertEquals("Maintenance", host.current(ErrorActivity.class).getTitle().toString());
            assertTrue(host.texts().contains("L'application est en maintenance"));
            host.tap("Voir le site");
            // host.external collects intents sent outside the app; the last one must carry the
            // server's URL.
            assertEquals("https://www.shop.example", host.external.get(host.external.size() - 1).getDataString());
        });
        // 17: an alert, then a normal start
        Host notice = new Host();
        withConfig(BONJOUR_ERROR, bonjourError(17), () -> {
            notice.launch();
            assertTrue(notice.texts().contains("Certains services sont momentanément indisponibles."));
            notice.tap("OK");
        });
        // Checked once the config is restored; the alert was dismissed with OK inside the lambda.
        notice.current(MainActivityKT.class);
        // 7 from getInfos: the stored credentials are dropped
        storeAccount("jean.dupont@mail.example", "wrong");
        // A wrong password still lets the app reach the main screen, but the account is dropped:
        // not connected and no stored e-mail.
        new Host().launch().current(MainActivityKT.class);
        assertFalse(((Aldalio) notice.app()).userIsConnected());
        assertNull(app().getSharedPreferences("comptePrefs", 0).getString("prefEmail", null));
    }

    @Test
    public void versionComparisonAndFirstLaunchCopy() {
        Context context = app();
        // Before the first-opening calls store a local version, even version 1 counts as needing
        // an update.
        assertTrue(AldalioHelperKT.Companion.catalogueNeedsToUpdate(1, context));
        AldalioHelperKT.Companion.catalogueLocalFirstOpeningToFillLocalVersion(context);
        AldalioHelperKT.Companion.magasinsLocalFirstOpeningToFillLocalVersion(context);
        // the bundled files are version 1
        assertFalse(AldalioHelperKT.Companion.catalogueNeedsToUpdate(1, context));
        assertFalse(AldalioHelperKT.Companion.magasinsNeedsToUpdate(1, context));
        // Any difference counts, not only a newer server version: 2 and 0 both need an update
        // against local 1.
        assertTrue(AldalioHelperKT.Companion.magasinsNeedsToUpdate(2, context));
        assertTrue(AldalioHelperKT.Companion.magasinsNeedsToUpdate(0, context));
    }

    @Test
    public void ownSchemeLinkOpensTheProduct() {
        Host host = new Host().launch();
        // Own scheme: action showProduct with value 10001 opens the product screen with a
        // "produit" extra.
        host.link("aldalio://open?action=showProduct&value=10001");
        assertTrue(host.current(ProduitDetailActivity.class).getIntent().hasExtra("produit"));
        // showURL with no value leaves the app on the main screen.
        host.back().link("aldalio://open?action=showURL");
        host.current(MainActivityKT.class);
    }

    @Test
    public void adjustLinksKeepFiveDigitsOfTheLastSegment() {
        Host host = new Host().launch();
        // For Adjust links the product id comes from the start of the last path segment:
        // 10002-aventures gives product 10002.
        host.link("https://3vum.adj.st/jeux/10002-aventures");
        assertTrue(host.current(ProduitDetailActivity.class).getIntent().hasExtra("produit"));
        for (String segment : new String[]{"10002", "1000a-jeu"}) {
            host.link("https://3vum.adj.st/jeux/" + segment);
            // A bare 10002 and 1000a-jeu both leave no action on the main screen; the segment is
            // the assertion message, so a failure names its case.
            assertNull(segment, host.current(MainActivityKT.class).getIntent().getStringExtra("urlSchemeAction"));
        }
    }

    @Test
    public void urlSchemeActionsReachTheirScreens() {
        storeAccount("jean.dupont@mail.example", "dupont75");
        Host host = new Host().launch();
        MainActivityKT main = host.current(MainActivityKT.class);
        // Called directly on the main activity; idle() lets the started activity come to the front
        // before current() checks it.
        main.handleUrlSchemeActions("showStore", "102");
        host.idle().current(MagasinDetailActivity.class);
        host.back();
        main.handleUrlSchemeActions("bookProduct", "10003");
        // bookProduct opens the same product screen as showProduct, with the "booking" extra set
        // to true.
        assertTrue(host.idle().current(ProduitDetailActivity.class).getIntent().getBooleanExtra("booking", false));
        host.back();
        main.handleUrlSchemeActions("getURL", "https://www.shop.example/");
        host.idle().current(ActualitesWebViewActivity.class);
        host.back();
        main.handleUrlSchemeActions("showURL", "www.shop.example/promo");
        host.idle();
        assertEquals("https://www.shop.example/promo", host.external.get(host.external.size() - 1).getDataString());
        // These account actions take no value; the account stored at the start of the test is
        // logged in for them.
        main.handleUrlSchemeActions("showUserCommands", null);
        host.idle().current(CommandesActivity.class);
        host.back();
        main.handleUrlSchemeActions("showLastPurchases", null);
        host.idle().current(DerniersAchatsActivity.class);
        host.back();
        main.handleUrlSchemeActions("showUserAccount", null);
        // showUserAccount opens no activity here; it selects the account tab of the bottom
        // navigation.
        assertEquals(R.id.navigation_4_account,
                ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
    }
}
