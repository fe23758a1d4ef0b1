/*
 * Robolectric tests of the lists reached from the account dashboard (vouchers, last purchases,
 * orders, reservations, DLC codes, wish list) and of their empty cases. start and login are
 * package-level helpers that AccountJobsTest uses too. login wipes the stored credentials and the
 * client held in memory, so each call begins logged out, then signs in through the email form.
 * Many checks end on the QR code screen, and qrShown reads back the code it shows.
 */
package fr.aldalio.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.TestServer;
import fr.aldalio.app.controller.catalogue.ProduitDetailActivity;
import fr.aldalio.app.controller.compte.bonsAchats.BonsAchatsActivity;
import fr.aldalio.app.controller.compte.commandes.CommandesActivity;
import fr.aldalio.app.controller.compte.dlc.DLCActivity;
import fr.aldalio.app.controller.compte.listeDesEnvies.ListeDesEnviesActivity;
import fr.aldalio.app.controller.compte.reservations.ReservationsActivity;
import fr.aldalio.app.host.Host;
import fr.aldalio.app.view.QRCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The account's lists, each reached from the account dashboard. The vouchers and reservations that change
 * server state belong to claire.fontaine@mail.example, an account no other test uses.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountListsJobsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // Every test here logs in against the stub server, so it must answer first.
        TestServer.ensureStarted();
    }

    /** Starts the app from the launcher (the host closes the home page's message). */
    static Host start() {
        return new Host().launch();
    }

    /** Logs in from the account tab with email and password; the dashboard is on screen after. */
    static Host login(String email, String password) {
        // Wiping the stored credentials and the held client makes the account tab open on the
        // login choice, whatever an earlier call left behind.
        RuntimeEnvironment.getApplication().getSharedPreferences("comptePrefs", 0).edit().clear().commit();
        ((Aldalio) RuntimeEnvironment.getApplication()).compteClientSet(null);
        Host host = start();
        host.menu("Compte");
        host.tap("tv_login_choice_email");
        host.type("edt_login_email", email);
        host.type("edt_login_password", password);
        // No confirmation is tapped after the login, so the dashboard is what follows.
        host.tap("fl_login_connexion");
        return host;
    }

    private String qrShown() {
        // Goes through host.current, so it also checks that the QR code screen is in front before
        // reading its code.
        return ((TextView) host.current(QRCodeActivity.class).findViewById(R.id.tv_qr_code)).getText().toString();
    }

    private String string(int id) {
        // Strings are read from the application, so the checks follow the app's own resources.
        return host.app().getString(id);
    }

    @Test
    public void unusedVoucherOpensAsQrCodeAfterGoingPaperless() {
        host = login("claire.fontaine@mail.example", "claire2024");
        host.tap("fl_compte_bons");
        host.current(BonsAchatsActivity.class);
        // A used voucher opens nothing: no dialog, and the voucher list stays in front.
        host.row("lv_compte_bons_achats", 1); // used: nothing opens
        assertNull(host.dialog());
        host.current(BonsAchatsActivity.class);
        host.row("lv_compte_bons_achats", 0); // unused, account not paperless: the offer first
        assertTrue(host.texts(), host.texts().contains("dématérialisation"));
        // Accepting the paperless offer opens the voucher's QR code.
        host.tap("Oui");
        assertEquals("BA0000024680001", qrShown());
        host.back();
        // Opening the same voucher again skips the offer, which shows that the paperless choice
        // was kept.
        host.row("lv_compte_bons_achats", 0); // paperless now: straight to the QR code
        assertEquals("BA0000024680001", qrShown());
    }

    @Test
    public void lastPurchasesShowPriceTradeInPointsAndDate() {
        host = login("jean.dupont@mail.example", "dupont75");
        host.tap("fl_compte_derniers_achats");
        host.current(fr.aldalio.app.controller.compte.derniersAchats.DerniersAchatsActivity.class);
        String texts = host.texts();
        assertTrue(texts, texts.contains("Karting Royal Deluxe") && texts.contains("59,99") && texts.contains("+60 points"));
        assertTrue(texts, texts.contains("Reprise en magasin") && texts.contains("20,00"));
    }

    @Test
    public void ordersShowStateLinesTrackingAndPickupQr() {
        host = login("jean.dupont@mail.example", "dupont75");
        host.tap("fl_compte_commandes");
        CommandesActivity screen = host.current(CommandesActivity.class);
        assertTrue(host.texts(), host.texts().contains("900101") && host.texts().contains("Karting Royal Deluxe"));
        host.tap("Suivre mon colis");
        // host.external holds the intents sent outside the app; the last one carries the order's
        // tracking URL.
        assertEquals("https://www.shop.example/suivi/900101", host.external.get(host.external.size() - 1).getDataString());
        host.tap("Afficher le QR code");
        // The QR button belongs to a different order than the tracking link, and its code opens on
        // the QR screen.
        assertEquals("CMD900102", qrShown());
        host.back();
        // the state icon by state: shipped, in preparation, cancelled
        ListView list = screen.findViewById(R.id.lv_compte_commandes);
        int[] icons = {R.drawable.ic_compte_commande_expedie, R.drawable.ic_compte_commande_traitement,
                R.drawable.ic_compte_commande_cancel};
        for (int i = 0; i < icons.length; i++) {
            // Each row is built straight from the adapter for positions 0 to 2, in the shipped, in
            // preparation, cancelled order of the icons.
            View row = list.getAdapter().getView(i, null, list);
            ImageView state = row.findViewById(R.id.iv_compte_cmd_state);
            // Robolectric's shadow tells which resource the drawable was created from.
            assertEquals(icons[i], shadowOf(state.getDrawable()).getCreatedFromResId());
            // the tracking row: a link, a QR code, or nothing for the cancelled order
            assertEquals(i < 2, row.findViewById(R.id.ll_compte_cmd_suivi).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void reservationQrAndCancellationReloadsTheList() {
        host = login("claire.fontaine@mail.example", "claire2024");
        host.tap("fl_compte_resas");
        ListView list = host.current(ReservationsActivity.class).findViewById(R.id.lv_compte_reservations);
        // Two reservations at first; cancelling one must leave one after the list reloads.
        assertEquals(2, list.getAdapter().getCount());
        host.row("lv_compte_reservations", 0);
        assertEquals("RES024681", qrShown());
        host.back();
        // Taps the first cancel icon found and confirms; the cancelled reservation's title must be
        // gone and the other's still shown.
        host.tap("iv_compte_resa_cancel");
        host.tap(string(R.string.compte_resa_cancel_btn_yes));
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(host.texts(), host.texts().contains("Royaumes Oubliés"));
        assertTrue(host.texts(), host.texts().contains("Stratèges de l'Empire"));
    }

    @Test
    public void dlcCodesOpenAsQrOrTellThereIsNone() {
        host = login("jean.dupont@mail.example", "dupont75");
        host.tap("fl_compte_dlc");
        host.current(DLCActivity.class);
        String texts = host.texts();
        assertTrue(texts, texts.contains("Aventures Boréales - Extension Les Fjords") && texts.contains("02-11-2026"));
        host.row("lv_compte_dlc", 0);
        assertEquals("DLC-FJRD-7K2P-Q9XA", qrShown());

        // Logging in again with another account; its first DLC has no code yet.
        host = login("claire.fontaine@mail.example", "claire2024"); // a code not given yet
        host.tap("fl_compte_dlc");
        host.row("lv_compte_dlc", 0);
        host.current(DLCActivity.class);
        // Instead of the QR screen, a toast is shown and the DLC list stays in front.
        assertEquals(string(R.string.dlc_toast_no_qr_Code), host.toast());
    }

    @Test
    public void wishListOpensAndRemovesProducts() throws Exception {
        host = login("jean.dupont@mail.example", "dupont75");
        host.menu("main_action_scan");
        host.tap("fl_scan_btn");
        host.scan("3307216076469");
        // The scanned product is added to the wish list, then the two backs return to the
        // dashboard.
        host.tap("tv_prod_detail_envies");
        host.back();
        host.back();
        // a list that can't be loaded offline keeps its products
        host.offline().tap("fl_compte_envies").back();
        // Back online, the list opens and still holds the product added before.
        host.online().tap("fl_compte_envies");
        host.current(ListeDesEnviesActivity.class);
        assertTrue(host.texts(), host.texts().contains("Aventures Boréales"));
        // Tapping a product opens its detail screen.
        host.row("lv_liste_de_souhaits", 0);
        host.current(ProduitDetailActivity.class);
        host.back();
        // A long tap on the list, confirmed with Oui, removes the product, after which the
        // empty-list text is shown.
        host.longTap("lv_liste_de_souhaits");
        host.tap("Oui");
        assertTrue(host.find("tv_liste_envies_empty").isShown());
    }

    @Test
    public void emptyListsGetTheirOwnMessage() {
        // This account has nothing in any list: each tap shows the list's own empty toast instead
        // of opening it.
        host = login("marie.martin@mail.example", "Marie2018");
        host.tap("fl_compte_bons");
        assertEquals(string(R.string.compte_toast_bons_achats), host.toast());
        host.tap("fl_compte_commandes");
        assertEquals(string(R.string.compte_toast_commandes), host.toast());
        host.tap("fl_compte_resas");
        assertEquals(string(R.string.compte_toast_reservations), host.toast());
        host.tap("fl_compte_dlc");
        assertEquals(string(R.string.compte_toast_dlcs), host.toast());
        // The check that the main screen is still in front after all four taps.
        host.current(fr.aldalio.app.controller.MainActivityKT.class);
    }
}
