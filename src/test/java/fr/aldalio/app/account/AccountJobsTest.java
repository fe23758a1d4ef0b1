/*
 * Robolectric tests of logging in, the account dashboard, logging out, the loyalty card and the
 * preferences, driven through Host, which taps, types and reads views by id name or shown text.
 * Each test first makes sure the stub server is up, then starts the app with
 * AccountListsJobsTest.start or login. Besides the screens, the tests check what is kept: the
 * comptePrefs shared preferences, the fields of the Aldalio application and the basket count.
 */
package fr.aldalio.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.TestServer;
import fr.aldalio.app.controller.MainActivityKT;
import fr.aldalio.app.controller.compte.MonCompteFragment;
import fr.aldalio.app.controller.compte.MonCompteReduitFragment;
import fr.aldalio.app.controller.compte.login.LoginHomeFragment;
import fr.aldalio.app.controller.compte.login.mode.LoginEmailPasswordActivity;
import fr.aldalio.app.controller.compte.megacarte.MegacarteActivity;
import fr.aldalio.app.controller.compte.preferences.PreferencesActivity;
import fr.aldalio.app.controller.panier.livraison.controller.LivraisonActivity;
import fr.aldalio.app.host.Host;
import fr.aldalio.app.model.product.Produit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Logging in, the account dashboard and logging out, the loyalty card, the preferences. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // Every test talks to the stub server, so it must answer before any screen is opened.
        TestServer.ensureStarted();
    }

    private static Aldalio app() {
        return (Aldalio) RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the same preferences file the app uses for the stored credentials; mode 0 is private
     * mode.
     */
    private static SharedPreferences comptePrefs() {
        return app().getSharedPreferences("comptePrefs", 0);
    }

    /** The fragment on the main screen's account tab. */
    private Fragment accountTab() {
        host.menu("Compte");
        // The main screen shows the current tab's fragment in main_activity_frame_layout, so its
        // class tells which account screen is showing.
        return host.current(MainActivityKT.class).getSupportFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
    }

    /** Puts a product in the basket as a guest: scan it, add it, back to the main screen. */
    private void guestBasket() {
        // Scans a fixed barcode from the scan tab and taps the basket button on the product
        // screen; nobody is logged in, so the basket is a guest basket.
        host.menu("main_action_scan");
        host.tap("fl_scan_btn");
        host.scan("3307216076469");
        host.tap("tv_prod_detail_panier");
    }

    @Test
    public void loginFromTheAccountTab() {
        host = AccountListsJobsTest.start();
        guestBasket();
        // The three backs leave the screens opened by guestBasket and return to the main screen.
        host.back();
        host.back();
        host.back();
        assertTrue(accountTab() instanceof LoginHomeFragment);
        host.tap("tv_login_choice_email");
        host.tap("fl_login_connexion"); // the guest basket would be lost: a warning first
        assertTrue(host.texts(), host.texts().contains("perdre votre panier"));
        // button3 is the dialog's neutral button; tapping it goes on with the login despite the
        // warning, and the empty email then gets its own error.
        host.tap("button3");
        assertTrue(host.texts(), host.texts().contains(host.app().getString(R.string.login_error_email)));
        // Back closes the error dialog and returns to the form.
        host.back();
        host.type("edt_login_email", "jean.dupont@mail.example");
        host.type("edt_login_password", "wrong");
        host.tap("fl_login_connexion");
        // The guest basket is still there, so each attempt shows the warning again.
        host.tap("button3");
        assertTrue(host.texts(), host.texts().contains("vérifiez vos identifiants"));
        host.back();
        host.type("edt_login_password", "dupont75");
        host.tap("fl_login_connexion");
        host.tap("button3");
        // A successful login replaces the login home with the full dashboard and keeps both
        // credentials as typed.
        assertTrue(accountTab() instanceof MonCompteFragment);
        assertEquals("jean.dupont@mail.example", comptePrefs().getString("prefEmail", null));
        assertEquals("dupont75", comptePrefs().getString("prefPassword", null));
    }

    @Test
    public void loginWithTheCardFromTheBasketReturnsToTheOrder() {
        host = AccountListsJobsTest.start();
        guestBasket();
        // Ordering from a guest basket leads to the login choice, here by loyalty card.
        host.tap("but_commander");
        host.tap("tv_login_choice_megacarte");
        host.type("edt_login_megacarte", "4000000012345");
        host.type("edt_login_nom", "Dupont");
        host.type("edt_login_cp", "75011");
        host.tap("ll_login_dob");
        // The date is typed in ISO form; button1 is the dialog's positive button, and the form
        // then shows the date as 12/4/1985, day and month without leading zeros.
        host.type("datePicker", "1985-04-12");
        host.tap("button1");
        assertTrue(host.texts(), host.texts().contains("12/4/1985"));
        host.tap("fl_login_connexion");
        // host.current serves as the check that the delivery screen is in front, so the login went
        // straight on to the order.
        host.current(LivraisonActivity.class);
        assertEquals("4000000012345", comptePrefs().getString("prefMegacarte", null));
        assertEquals("1985-04-12", comptePrefs().getString("prefDOB", null));
    }

    @Test
    public void dashboardThenLogoutClearsAccountAndBasket() {
        host = AccountListsJobsTest.login("jean.dupont@mail.example", "dupont75");
        String texts = host.texts();
        assertTrue(texts, texts.contains("Premium") && texts.contains("1250 points") && texts.contains("Plus que 750 points"));
        assertTrue(texts, texts.contains("12.5€") && texts.contains("valide") && texts.contains("Karting Royal Deluxe"));
        // The first bar's progress is the point total itself, 1250.
        assertEquals(1250, ((ProgressBar) host.find("pb_compte_progress_bar")).getProgress());
        assertEquals(63, ((ProgressBar) host.find("pb_compte_progress_bar_2")).getProgress());
        host.tap("fl_compte_preference");
        host.current(PreferencesActivity.class);
        host.back();
        // Logging out goes through a confirmation; afterwards no client is held, every stored
        // credential is gone and the basket is empty.
        host.tap("tv_compte_disconnect");
        host.tap(host.app().getString(R.string.confirm));
        assertTrue(accountTab() instanceof LoginHomeFragment);
        assertNull(app().compteClientGet());
        assertTrue(comptePrefs().getAll().isEmpty());
        assertEquals(0, app().basketManagerGet().getNbProductsInBasket());
    }

    @Test
    public void loyaltyCardOfTheAccount() {
        host = AccountListsJobsTest.login("jean.dupont@mail.example", "dupont75");
        host.tap("fl_compte_megacarte");
        host.current(MegacarteActivity.class);
        String texts = host.texts();
        assertTrue(texts, texts.contains("Jean DUPONT") && texts.contains("4000000012345") && texts.contains("1250 points"));
        assertTrue(texts, texts.contains("12,50"));
    }

    @Test
    public void preferencesAreSavedAndComeBackOnTheNextStart() {
        host = AccountListsJobsTest.login("claire.fontaine@mail.example", "claire2024");
        host.tap("fl_compte_preference");
        host.tap("tv_prefs_magasin");
        // Picks the second store of the list and confirms it.
        host.row("lv_prefs_magasins_list", 1);
        host.tap("fl_prod_detail_resa_mag_submit");
        // PS4 and Sport are chosen as a console and a genre, and the sound switch is turned off;
        // going back leaves the preferences screen.
        host.tap("PS4");
        host.tap("Sport");
        host.tap("sw_prefs_son");
        host.back();
        // the next start, with what the application held forgotten
        app().consolesPref = new ArrayList<>();
        // All three lists and the sound flag are reset to defaults, so the checks below pass only
        // if start reloads them from storage.
        app().genresPref = new ArrayList<>();
        app().magasinPref = null;
        app().isSoundAllowed = true;
        host = AccountListsJobsTest.start();
        // toConsole and toGenre turn the names tapped above into the values the application keeps.
        assertTrue(app().consolesPref.contains(Produit.Console.toConsole("PS4")));
        assertTrue(app().genresPref.contains(Produit.Genre.toGenre("Sport")));
        assertFalse(app().isSoundAllowed);
        host.menu("Compte");
        host.tap("fl_compte_preference");
        // The second store of the list is shown by its name, so the stored store came back too.
        assertEquals("Toulouse Capitole", ((android.widget.TextView) host.find("tv_prefs_magasin")).getText().toString());
        assertFalse(((CompoundButton) host.find("sw_prefs_son")).isChecked());
    }

    @Test
    public void storedCredentialsRuleReducedOrFullAndError7() {
        // a card without its postcode is no account
        comptePrefs().edit().putString("prefMegacarte", "4000000012345").putString("prefNom", "DUPONT")
                .putString("prefDOB", "1985-04-12").commit();
        // Card number, name and date of birth without the postcode: the start makes no client from
        // them.
        host = new Host().launch();
        assertNull(app().compteClientGet());
        // a complete card set is one; a reduced account gets the reduced dashboard
        comptePrefs().edit().putString("prefCP", "75011").commit();
        // With the postcode added, the stored card logs in at start and the account tab shows the
        // full dashboard.
        host = AccountListsJobsTest.start();
        assertTrue(accountTab() instanceof MonCompteFragment);
        // The prefs are cleared and filled with another account's email and password; setting the
        // client to null forgets the one in memory, so the next start logs in again from storage.
        comptePrefs().edit().clear().putString("prefEmail", "paul.durand@mail.example").putString("prefPassword", "paul1234").commit();
        app().compteClientSet(null);
        host = AccountListsJobsTest.start();
        assertTrue(accountTab() instanceof MonCompteReduitFragment);
        // error 7 on the stored credentials: they are cleared and nobody is logged in
        comptePrefs().edit().putString("prefPassword", "changed").commit();
        app().compteClientSet(null);
        host = new Host().launch();
        assertNull(app().compteClientGet());
        assertTrue(comptePrefs().getAll().isEmpty());
    }
}
