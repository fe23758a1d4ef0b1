/*
 * Tests checkout from the delivery screen through discounts and payment to the result screen, in
 * Robolectric against the test server, each test with its own account as the class comment says.
 * order launches the host, logs in, scans a barcode to open the product, adds it to the basket and
 * orders, leaving the host on the delivery screen. holdWebViews(true) keeps the flow on the
 * payment screen, as each test then checks; with false, or with web given an address, the flow
 * moves on to the result screen.
 */
package fr.aldalio.app.checkout;

import android.Manifest;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.TestServer;
import fr.aldalio.app.controller.panier.livraison.controller.LivraisonActivity;
import fr.aldalio.app.controller.panier.livraison.controller.PosteMapActivity;
import fr.aldalio.app.controller.panier.paiement.controller.PaiementActivity;
import fr.aldalio.app.controller.panier.remises.RemisesActivity;
import fr.aldalio.app.controller.panier.result.ResultOrderActivity;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Checkout jobs, from the basket's order button. Each test has its own account (stubs/server data:
 * lea, hugo, nina, tom) so the orders, vouchers and baskets they change touch no other test.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {

    @Before
    public void server() throws Exception {
        TestServer.ensureStarted();
    }

    /** Logs in with the e-mail account, puts Aventures Boréales (49,99 €) in the basket and orders it. */
    private static Host order(Host host, String email, String password) {
        host.launch();
        host.menu("Compte").tap("tv_login_choice_email");
        host.type("edt_login_email", email).type("edt_login_password", password).tap("fl_login_connexion");
        // Scanning the product's barcode opens its page, from which it is added and ordered.
        host.menu("main_action_scan").tap("fl_scan_btn").scan("3307216076469");
        host.tap("tv_prod_detail_panier").tap("but_commander");
        host.current(LivraisonActivity.class);
        return host;
    }

    private static String text(Host host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private static BasketManager basket(Host host) {
        return ((Aldalio) host.app()).basketManagerGet();
    }

    @Test
    public void relayPointDeliveryGetsAnOrderId() {
        Host host = order(new Host(), "lea.petit@mail.example", "lea2020");
        // her address has no phone: the number typed for Chronopost goes with the order
        host.tap("modeChronopostTitleTextView").type("addPhoneNumber_editText", "0611223344");
        host.holdWebViews(true).tap("but_commander");
        host.current(PaiementActivity.class);
        // The typed phone number is stored on the basket's delivery address for the express relay
        // mode.
        assertEquals("0611223344", basket(host).basketDeliveryGet().modePosteChronopostAddressGet().getTelephone());
        host.back();
        host.current(LivraisonActivity.class);

        // Location permission is granted before the map, which waits for a first position fix.
        host.grantAll(Manifest.permission.ACCESS_FINE_LOCATION);
        host.tap("modeColissimoTitleTextView").tap("but_commander");
        // Ordering relay delivery with no point chosen asks for a shop or post office first.
        assertTrue(host.texts().contains("Choisissez un commerçant ou un bureau de poste"));
        host.tap("OK");

        // Sets the geocoder's answer for the address search: postal code, city and country.
        host.geocoder("75011", "Paris", "FR");
        host.tap("adresse_poste");
        host.current(PosteMapActivity.class);
        // no position known yet: the map waits for the GPS's first fix
        host.location(48.8585, 2.3800);
        assertTrue(host.texts().contains("80 RUE DE LA ROQUETTE, 75011 PARIS"));
        host.row("liste_pointretrait", 0);
        assertTrue(host.texts().contains("PARIS ROQUETTE"));
        assertEquals("3,90\u00a0€", text(host, "fraisDeLivraison"));
        // 49,99 € plus 3,90 € delivery makes 53,89 €; text() here keeps the non-breaking space
        // before €.
        assertEquals("53,89\u00a0€", text(host, "totalPrix"));

        host.holdWebViews(true).tap("but_commander");
        host.current(PaiementActivity.class);
        // The order gets a positive id before the payment page opens.
        assertTrue(basket(host).orderIDGet() > 0);
    }

    @Test
    public void giftCardAndVoucherCoverTheOrder() {
        Host host = order(new Host(), "hugo.moreau@mail.example", "hugo2021");
        host.tap("but_commander");
        host.current(RemisesActivity.class);
        host.tap("add_carte_cadeau").type("editText_code_carte", "KDO-1000-2000-3002").type("editText_code", "999")
                .tap("but_valider_code_avantage");
        // A wrong cryptogram is refused, and the card code must be retyped after OK.
        assertTrue(host.texts().contains("Cryptogramme incorrect."));
        host.tap("OK");
        host.type("editText_code", "456").tap("but_valider_code_avantage");
        assertEquals("-15,50\u00a0€", text(host, "frais_carte_cadeau"));
        // The gift card takes off 15,50 €: 49,99 − 15,50 = 34,49 €, with no delivery fee in this
        // mode.
        assertEquals("34,49\u00a0€", text(host, "totalPrix"));

        host.tap("aliasTitle");
        // Choosing the voucher covers the rest, so the total is 0,00 € and ordering goes straight
        // to the result screen.
        assertEquals("0,00\u00a0€", text(host, "totalPrix"));
        host.tap("but_commander");
        host.current(ResultOrderActivity.class);
        assertTrue(host.texts().contains("Merci ! Votre commande est enregistrée sous le numéro"));
    }

    @Test
    public void paymentPageEndsOnThePaymentError() {
        Host host = order(new Host(), "nina.roux@mail.example", "nina2022");
        host.holdWebViews(true).tap("but_commander");
        host.current(PaiementActivity.class);
        // The paying flag is on only while the payment page is open; going back turns it off.
        assertTrue(((Aldalio) host.app()).userIsOnTheBasketAndPayingGet());
        assertTrue(host.texts().contains("Voir le récapitulatif"));
        host.back();
        host.current(LivraisonActivity.class);
        assertFalse(((Aldalio) host.app()).userIsOnTheBasketAndPayingGet());

        host.tap("but_commander");
        // The order id is read before the payment page is released, since the error text must
        // quote it.
        int orderId = basket(host).orderIDGet();
        host.holdWebViews(false);
        host.current(ResultOrderActivity.class);
        // The payment error's code is shown first, then after OK the failure summary with the
        // order id.
        assertTrue(host.texts().contains("Le paiement n'a pas abouti (code 01100)."));
        host.tap("OK");
        String texts = host.texts();
        assertTrue(texts, texts.contains("Le paiement de la commande a échoué : " + orderId)
                && texts.contains("Aucun montant n’a été débité."));
    }

    @Test
    public void paidOrderIsConfirmedAndTheBasketEmptied() {
        Host host = order(new Host(), "tom.girard@mail.example", "tom2023");
        host.holdWebViews(true).tap("but_commander");
        int orderId = basket(host).orderIDGet();
        // only the test pays: the payment page is driven to the success address
        host.web("https://ws.retailer.example/success.php?paylinetoken=1TEST&cmdid=" + orderId);
        host.current(ResultOrderActivity.class);
        assertTrue(host.texts().contains("enregistrée sous le numéro " + orderId));
        // After a paid order the basket is empty and the order is listed under the account's
        // orders.
        assertEquals(0, basket(host).getNbProductsInBasket());
        host.back().menu("Compte").tap("fl_compte_commandes");
        assertTrue(host.texts().contains(String.valueOf(orderId)));
    }
}
