/*
 * Builds a BasketManager from one fixed web-service reply before each test and checks the amounts
 * it derives as the delivery mode, gift wrap, gift card and voucher change. The delivery tests
 * switch the mode through the BasketDelivery that the manager hands out and read totals back from
 * the manager, so the two share state. The payment test needs no basket: it checks that
 * PaymentManager puts each payment-page address in exactly one of three outcomes, and that
 * UrlTools reads its query parameters.
 */
package fr.aldalio.app.checkout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import fr.aldalio.app.TestServer;
import fr.aldalio.app.controller.panier.paiement.helper.PaymentManager;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.helper.UrlTools;
import fr.aldalio.app.model.account.BonAchat;
import fr.aldalio.app.model.account.CarteCadeau;
import fr.aldalio.app.model.basket.BasketDelivery;
import fr.aldalio.app.model.basket.LivraisonType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The checkout's rules: delivery prices and totals, the order of the discounts, the payment page's addresses. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutRulesTest {

    /** A basket reply of the web service: one game at 49,99 €, the delivery modes, gift wrap at 2,50 €. */
    private static final String REPLY = "{\"livraison\":{\"availableTransports\":["
            + "{\"type\":\"aldalio\",\"titre\":\"Livraison gratuite en magasin\",\"price\":0,\"relaisid\":\"\"},"
            + "{\"type\":\"socolissimo sans sig\",\"titre\":\"Livraison à domicile\",\"price\":4.9,\"relaisid\":\"\"},"
            + "{\"type\":\"express\",\"titre\":\"Livraison express\",\"price\":9.9,\"relaisid\":\"\"}]},"
            + "\"emballageCadeau\":{\"prixEmballageCadeau\":2.5,\"emballageCadeauSelected\":false},"
            + "\"context\":{\"panier\":[{\"titre\":\"Royaumes Oubliés\",\"jaquette_url\":\"\",\"ref\":\"10008\","
            + "\"quantite\":1,\"format\":\"Boîte\",\"prix_vente\":49.99,\"prix_special\":-1,\"corresp_machine\":\"PC\","
            + "\"quantite_max\":5,\"additionnalMessage\":\"\",\"pastilles\":[]}]},\"cmdid\":0}";

    /**
     * Rebuilt by basket() before every test, so a delivery, card or voucher set by one test never
     * reaches the next.
     */
    private BasketManager basket;

    @Before
    public void basket() throws Exception {
        TestServer.ensureStarted();
        basket = new BasketManager(RuntimeEnvironment.getApplication(), null);
        // After parsing, the test expects the store pickup at price 0 to be the current mode, so
        // the total starts at the game's 49.99 alone.
        basket.parseBasket(REPLY);
    }

    /**
     * Makes a voucher through the (JSONObject, List) constructor by reflection, and setAccessible
     * lets the call go through whatever that constructor's access. Only the value changes from one
     * voucher to the next, and the list passed is always empty.
     */
    private static BonAchat bon(double value) throws Exception {
        Constructor<BonAchat> make = BonAchat.class.getDeclaredConstructor(JSONObject.class, List.class);
        make.setAccessible(true);
        return make.newInstance(new JSONObject("{\"QRCode\":\"BA1\",\"etat\":\"valide\",\"valeur\":" + value
                + ",\"dateEmission\":\"01/12/2026\",\"date_validite\":\"2027-06-30\",\"date_utilisation\":\"0000-00-00\","
                + "\"mag\":\"101\"}"), new ArrayList<>());
    }

    @Test
    public void deliveryPricesAndTotals() {
        BasketDelivery delivery = basket.basketDeliveryGet();
        assertEquals(LivraisonType.magasinLivraison, delivery.currentLivraisonTypeGet());
        assertEquals(49.99, basket.totalTTC(), 0.001);
        // Home delivery adds its 4.9 to the total: 49.99 + 4.9 = 54.89.
        delivery.changeLivraisonType(LivraisonType.colissimoMesAdresses);
        assertEquals(4.9, basket.deliveryGetTotalAmount(), 0.001);
        assertEquals(54.89, basket.totalTTC(), 0.001);
        // The express mode costs 9.9, and the gift wrap switched on by the next call adds 2.5,
        // making 12.4 of fees; 49.99 + 12.4 = 62.39. With no card or voucher, the amount to pay
        // equals the total.
        delivery.changeLivraisonType(LivraisonType.chronopost);
        delivery.emballageCadeauChangeStatus();
        assertEquals(12.4, delivery.getFraisDeLivraison(), 0.001);
        assertEquals(62.39, basket.totalTTC(), 0.001);
        assertEquals(62.39, basket.basketTotalAmountToPay(), 0.001);
    }

    @Test
    public void voucherComesOffBeforeTheGiftCard() throws Exception {
        // With home delivery the total is 54.89; the 50 card covers 50 of it, leaving 4.89 to pay.
        basket.basketDeliveryGet().changeLivraisonType(LivraisonType.colissimoMesAdresses);
        basket.setCarteCadeau(new CarteCadeau("KDO-1000-2000-3001", 50.0));
        assertEquals(50.0, basket.getCarteCadeauAmountToUse(), 0.001);
        assertEquals(4.89, basket.basketTotalAmountToPay(), 0.001);
        // The voucher is taken off before the card: 54.89 - 10 = 44.89 is all that is drawn from
        // the card, so nothing is left to pay.
        basket.bonAchatSet(bon(10));
        assertEquals(44.89, basket.getCarteCadeauAmountToUse(), 0.001);
        assertEquals(0, basket.basketTotalAmountToPay(), 0.001);
        // A 60 voucher is more than the 54.89 total, so the amount to pay stops at 0 rather than
        // going negative.
        basket.bonAchatSet(bon(60));
        assertEquals(0, basket.basketTotalAmountToPay(), 0.001);
        // a voucher over the total leaves nothing to take from the card, not a negative amount
        assertEquals(0, basket.getCarteCadeauAmountToUse(), 0.001);
        // With the card removed, a 5 voucher alone leaves 54.89 - 5 = 49.89 to pay.
        basket.setCarteCadeau(null);
        basket.bonAchatSet(bon(5));
        assertEquals(49.89, basket.basketTotalAmountToPay(), 0.001);
    }

    @Test
    public void paymentPageAddresses() {
        // The success address carries the token and the order number as query parameters, and each
        // address below must match exactly one of the three checks.
        String paid = "https://ws.retailer.example/success.php?paylinetoken=1AB2&cmdid=900501";
        assertTrue(PaymentManager.URLisSuccess(paid));
        assertFalse(PaymentManager.URLisErrorPayment(paid) || PaymentManager.URLisErrorLoading(paid));
        assertEquals("1AB2", UrlTools.Companion.getParameterFromURL(paid, "paylinetoken"));
        assertEquals("900501", UrlTools.Companion.getParameterFromURL(paid, "cmdid"));

        String refused = "https://ws.retailer.example/error_payment.php?return_code=01100&paylinetoken=1CD3"
                + "&message=Paiement+refus%C3%A9+par+la+banque&cmdid=900502";
        assertTrue(PaymentManager.URLisErrorPayment(refused));
        assertFalse(PaymentManager.URLisSuccess(refused) || PaymentManager.URLisErrorLoading(refused));
        assertEquals("01100", UrlTools.Companion.getParameterFromURL(refused, "return_code"));
        // The parameter comes back URL-decoded: each + becomes a space and the percent-encoded
        // bytes become the accented letter.
        assertEquals("Paiement refusé par la banque", UrlTools.Companion.getParameterFromURL(refused, "message"));

        String loading = "https://ws.retailer.example/error_loading.php";
        assertTrue(PaymentManager.URLisErrorLoading(loading));
        assertFalse(PaymentManager.URLisSuccess(loading) || PaymentManager.URLisErrorPayment(loading));
        // A parameter that is missing from the address reads as an empty string, not null.
        assertEquals("", UrlTools.Companion.getParameterFromURL(loading, "cmdid"));

        // the same pages elsewhere than on the payment service are not the payment's answer
        assertFalse(PaymentManager.URLisSuccess("https://www.shop.example/success.php?cmdid=1"));
        assertFalse(PaymentManager.URLisErrorPayment("https://ws.shop.example/error_payment.php"));
    }
}
