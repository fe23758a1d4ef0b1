/*
 * Covers the product side of the app. Scanned codes are routed to a gift-card or a product
 * look-up, the product sheet leads to its screens and the basket, and stock per shop is shown as a
 * list and as coloured map pins. Reservation and its form checks are covered too. setUp clears the
 * stored user location before launching a Host, so tests that need a position grant the permission
 * and set coordinates themselves. The scan helper opens the scanner from the menu and feeds it a
 * code, and stockRow finds one shop's stock label among the visible rows. Results are read from
 * text views, toasts, dialog texts and the map fragment's markers.
 */
package fr.aldalio.app.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import fr.aldalio.app.AldalioDatas;
import fr.aldalio.app.R;
import fr.aldalio.app.TestServer;
import fr.aldalio.app.controller.catalogue.AldalioVideoPlayerActivity;
import fr.aldalio.app.controller.catalogue.ProdDetailReservationActivity;
import fr.aldalio.app.controller.catalogue.ProduitDetailActivity;
import fr.aldalio.app.controller.catalogue.ProduitDetailBonusActivity;
import fr.aldalio.app.controller.catalogue.ProduitDetailDLCListActivity;
import fr.aldalio.app.controller.catalogue.ProduitDetailGalleryActivity;
import fr.aldalio.app.controller.catalogue.ProduitStocks;
import fr.aldalio.app.controller.catalogue.ProduitStocksMap;
import fr.aldalio.app.controller.compte.reservations.ReservationsActivity;
import fr.aldalio.app.controller.panier.produits.controllers.PanierActivity;
import fr.aldalio.app.controller.scanner.CarteCadeauActivity;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Scanner, product sheet, stock in shops, reservation. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        TestServer.ensureStarted();
        // Clearing the location keeps a position set by an earlier test from reaching this one.
        AldalioHelper.setUserLocation(null);
        host = new Host().launch();
    }

    /** Opens a product sheet from the scanner, with the product's barcode. */
    private void scan(String code) {
        host.menu("main_action_scan").tap("fl_scan_btn").scan(code);
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    @Test
    public void scanShowsGiftCardOrProductOrServerError() {
        // One scanner gives three outcomes: a gift card, a known product barcode, and an unknown
        // code whose error text is shown on screen.
        scan("KDO-1000-2000-3001");
        host.current(CarteCadeauActivity.class);
        assertEquals("50,00 €", text("tv_scan_carte_cadeau_solde"));
        assertTrue(text("tv_scan_carte_cadeau_date").contains("31/12/2027"));
        // back() returns to the scanner screen, where fl_scan_btn starts a new scan.
        host.back().tap("fl_scan_btn").scan("0711719508113");
        host.current(ProduitDetailActivity.class);
        assertEquals("Tireur d'Élite: Horizon", text("tv_prod_detail_titre"));
        host.back().tap("fl_scan_btn").scan("0000000000000");
        assertTrue(host.texts().contains("Ce produit n'est pas référencé."));
    }

    @Test
    public void scannedCodeWithKdoIsAskedAsGiftCard() {
        scan("KDO-1000-2000-3002");
        assertTrue(text("tv_scan_carte_cadeau_solde").startsWith("15"));
        // Unknown codes: one holding KDO gets the gift-card service's error, any other the product one.
        host.back().tap("fl_scan_btn").scan("XKDO-9");
        assertTrue(host.texts().contains("Carte cadeau inconnue."));
        // The test is on upper-case KDO: a lower-case code is asked as a product.
        host.back().tap("fl_scan_btn").scan("kdo-1000-2000-3001");
        assertTrue(host.texts().contains("Ce produit n'est pas référencé."));
    }

    @Test
    public void productSheetReachesItsScreensBasketWishListAndVideo() throws Exception {
        scan("3307216076469");
        host.tap("iv_prod_detail_img");
        host.current(ProduitDetailGalleryActivity.class);
        host.back().tap("tv_prod_detail_bonus");
        assertTrue(host.current(ProduitDetailBonusActivity.class) != null && host.texts().contains("Steelbook"));
        host.back().tap("tv_prod_detail_dlc").current(ProduitDetailDLCListActivity.class);
        host.row("lv_prod_detail_dlc_list", 0);
        assertEquals("Aventures Boréales - Extension Les Fjords", text("tv_prod_detail_titre"));
        // Two backs leave the extension's sheet and the extension list, returning to the first
        // sheet; the wish-list label then toggles on each tap.
        host.back().back().tap("tv_prod_detail_envies");
        assertEquals("Retirer de ma liste de souhaits", text("tv_prod_detail_envies"));
        host.tap("tv_prod_detail_envies");
        assertEquals("Ajouter à ma liste de souhaits", text("tv_prod_detail_envies"));
        // Offline, the video tap keeps the product sheet in front; online, it opens the player.
        host.offline().tap("tv_prod_detail_video").current(ProduitDetailActivity.class);
        host.online().tap("tv_prod_detail_video").current(AldalioVideoPlayerActivity.class);
        host.back().tap("tv_prod_detail_panier").current(PanierActivity.class);
        assertTrue(host.texts().contains("Aventures Boréales"));
        // Once back out of the basket, the menu badge shows the one item added.
        host.back().back().back();
        assertEquals("1", text("menu_badge_textView"));
    }

    /** The stock label of a shop's row in the stock list. */
    private TextView stockRow(String shop) {
        // Only the ListView's current children are searched, meaning the rows laid out on screen,
        // and the shop name must match exactly. A shop scrolled out of view counts as missing, and
        // the error includes host.describe() to show the screen's state.
        ListView list = (ListView) host.find("lv_magasins_list");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shop.equals(((TextView) row.findViewById(R.id.tv_magasin_nom)).getText().toString())) {
                return (TextView) row.findViewById(R.id.tv_magasin_stocks);
            }
        }
        throw new AssertionError("no row " + shop + " on " + host.describe());
    }

    @Test
    public void stocksOfNearbyShopsShowAsListAndPinsAndATapFetchesAnother() {
        // A fix near Marseille with the permission granted; the Lyon row then starts with its
        // stock label hidden, and tapping the row fetches that stock.
        host.grantAll(Manifest.permission.ACCESS_FINE_LOCATION).location(43.30, 5.37);
        scan("3307216076469");
        host.tap("tv_prod_detail_stocks").current(ProduitStocks.class);
        assertEquals("Disponibilité limitée", stockRow("Marseille Vieux-Port").getText().toString());
        assertEquals(View.GONE, stockRow("Lyon Part-Dieu").getVisibility());
        host.tap("Lyon Part-Dieu");
        assertEquals("Non disponible", stockRow("Lyon Part-Dieu").getText().toString());
        host.menu("menu_produits_stocks_mag_map");
        // Markers are read from the SupportMapFragment inside ProduitStocksMap and keyed by title
        // to their icon resource, so each shop's colour is compared by drawable id.
        GoogleMap map = ((SupportMapFragment) host.current(ProduitStocksMap.class).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getGoogleMap();
        Map<String, Integer> pins = new HashMap<>();
        for (Marker marker : map.getMarkers()) {
            pins.put(marker.getTitle(), marker.getIcon().getResourceId());
        }
        // Exactly two pins, one for each listed shop: orange for limited stock, red for none.
        assertEquals(2, pins.size());
        assertEquals(R.drawable.pinpoint_orange, (int) pins.get("Marseille Vieux-Port"));
        assertEquals(R.drawable.pinpoint_red, (int) pins.get("Lyon Part-Dieu"));
    }

    @Test
    public void stockColourFollowsQuantity() {
        // Product 10002: 3 in Paris, 1 in Marseille, none in Lyon (no location: every shop is asked).
        scan("3307216076470");
        host.tap("tv_prod_detail_stocks");
        // The colour rule traced on one product: 3 in stock gives green, 1 gives orange, 0 gives
        // red.
        assertEquals("Disponible", stockRow("Paris République").getText().toString());
        assertEquals(AldalioDatas.stocksGreen, stockRow("Paris République").getCurrentTextColor());
        assertEquals("Disponibilité limitée", stockRow("Marseille Vieux-Port").getText().toString());
        assertEquals(AldalioDatas.stocksOrange, stockRow("Marseille Vieux-Port").getCurrentTextColor());
        assertEquals("Non disponible", stockRow("Lyon Part-Dieu").getText().toString());
        assertEquals(AldalioDatas.stocksRed, stockRow("Lyon Part-Dieu").getCurrentTextColor());
    }

    @Test
    public void reservationShowsNumberDepositAndThenInAccount() {
        // Logging in first means the form is prefilled with the account email and the reservation
        // is later listed in the account.
        host.menu("Compte").tap("tv_login_choice_email").type("edt_login_email", "marie.martin@mail.example")
                .type("edt_login_password", "Marie2018").tap("fl_login_connexion");
        scan("0711719508113");
        host.tap("tv_prod_detail_resa").current(ProdDetailReservationActivity.class);
        // The first preferred shop is picked and confirmed, which fills in the shop field.
        host.tap("ll_prod_detail_resa_mag").row("lv_prefs_magasins_list", 0).tap("fl_prod_detail_resa_mag_submit");
        assertEquals("Marseille Vieux-Port", text("tv_prod_detail_resa_mag"));
        assertEquals("marie.martin@mail.example", text("et_prod_detail_resa_email"));
        host.tap("fl_prod_detail_resa_submit");
        String dialog = host.texts();
        // The dialog text is passed as the assertion message; the check looks for the reservation
        // number prefix and the deposit amount.
        assertTrue(dialog, dialog.contains("Voici votre numéro de réservation : RES") && dialog.contains("acompte de 10,00"));
        // Closes the dialog, backs out of the form and the sheet, then opens the account's
        // reservations.
        host.tap("OK").back().back().menu("Compte").tap("fl_compte_resas");
        host.current(ReservationsActivity.class);
        assertTrue(host.texts().contains("Tireur d'Élite: Horizon"));
    }

    @Test
    public void reservationChecksAlertAndShop() {
        scan("0711719508113");
        // An empty guest form gives all three errors in a single toast, joined by newlines, with
        // the email error shown for the default contact method.
        host.tap("tv_prod_detail_resa").tap("fl_prod_detail_resa_submit");
        assertEquals("Veuillez préciser par quel moyen vous souhaitez être alerté\nVeuillez préciser une adresse e-mail valide"
                + "\nVeuillez sélectionner un magasin", host.toast());
        // btn_right switches the contact method to phone, so the middle error becomes the phone
        // one.
        host.tap("btn_right").tap("fl_prod_detail_resa_submit");
        assertEquals("Veuillez préciser par quel moyen vous souhaitez être alerté\nVeuillez préciser un numéro de téléphone valide"
                + "\nVeuillez sélectionner un magasin", host.toast());
        host.tap("ll_prod_detail_resa_mag").row("lv_prefs_magasins_list", 1).tap("fl_prod_detail_resa_mag_submit");
        // A nine-digit number is rejected; the ten-digit one below is accepted.
        host.type("et_prod_detail_resa_tel", "061234567").tap("fl_prod_detail_resa_submit");
        assertEquals("Veuillez préciser un numéro de téléphone valide", host.toast());
        // A guest's reservation by phone is taken, and kept in no account.
        host.type("et_prod_detail_resa_tel", "0612345678").tap("fl_prod_detail_resa_submit");
        assertTrue(host.texts().contains("Voici votre numéro de réservation : RES"));
    }
}
