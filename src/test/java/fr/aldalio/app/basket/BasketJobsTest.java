/*
 * Tests the basket end to end in Robolectric against the test server: quantity and warranty
 * totals, the advantage code, the QR code for a logged-in account, the basket kept on the device
 * and the sync with the server. setUp starts the server if needed, keeps a copy of the accounts
 * file and launches a fresh Host as a guest on the main screen; restore writes the copy back after
 * each test. addProduct opens product 10001 through a deep link and adds it, basket reads the
 * app's BasketManager, and text reads a view's text for comparison.
 */
package fr.aldalio.app.basket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.TestServer;
import fr.aldalio.app.controller.MainActivityKT;
import fr.aldalio.app.controller.panier.produits.controllers.PanierActivity;
import fr.aldalio.app.controller.scanner.GenerateQRCodeActivity;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.host.Host;
import fr.aldalio.app.view.WebViewActivity;

/** The basket, the advantage code, the basket QR code (server accounts restored after each test). */
@RunWith(RobolectricTestRunner.class)
public class BasketJobsTest {

    private final File accounts = new File(System.getProperty("server.dir", "target/server"), "data/ws/comptes.json");
    private byte[] saved;
    private Host host;

    @Before
    public void setUp() throws Exception {
        TestServer.ensureStarted();
        saved = Files.readAllBytes(accounts.toPath());
        // Launching here means every test begins as a guest, before any login.
        host = new Host().launch();
    }

    @After
    public void restore() throws Exception {
        Files.write(accounts.toPath(), saved);
    }

    private void login() {
        host.tap("tv_login_choice_email").type("edt_login_email", "marie.martin@mail.example")
                .type("edt_login_password", "Marie2018").tap("fl_login_connexion");
    }

    /** Back on the main screen (the host closes the home message that it shows again). */
    private Host main() {
        host.current(MainActivityKT.class);
        return host;
    }

    private Host addProduct() {
        // The deep link opens the product page directly; tapping add then leaves the app on the
        // basket screen, as the first test checks.
        return host.link("aldalio://open?action=showProduct&value=10001").tap("tv_prod_detail_panier");
    }

    private String text(String id) {
        // Non-breaking spaces become plain spaces, so amounts compare as "49,99 €" with an
        // ordinary space.
        return ((TextView) host.find(id)).getText().toString().replace('\u00a0', ' ');
    }

    private BasketManager basket() {
        return ((Aldalio) host.app()).basketManagerGet();
    }

    @Test
    public void reviewAndEditTheBasket() {
        addProduct().current(PanierActivity.class);
        assertEquals("Aventures Boréales", text("label_product_name"));
        assertEquals("49,99 €", text("textView_total_basket"));
        // At 49,99 € the basket is 0,01 € short of free home delivery, which means a 50 €
        // threshold.
        assertTrue(host.texts().contains("Plus que 0.01 € pour la livraison à domicile offerte"));
        // Quantity rows count from zero here: row 2 gives a quantity of 3 (and row 1 gives 2 in a
        // later test).
        host.tap("ll_number_product").row("listView_quantity", 2);
        assertEquals("3", text("label_product_quantity"));
        // 3 × 49,99 € = 149,97 €, now past the free-delivery threshold.
        assertEquals("149,97 €", text("textView_total_basket"));
        assertTrue(host.texts().contains("Livraison à domicile offerte !"));
        host.tap("image_int").tap("label_en_savoir_plus");
        host.current(WebViewActivity.class);
        host.back().back().current(PanierActivity.class);
        host.tap("checkBox_indestructible");
        assertEquals("8,97 €", text("label_price_grarantie"));
        // The warranty adds 8,97 € for three items, so the total becomes 149,97 + 8,97 = 158,94 €.
        assertEquals("158,94 €", text("textView_total_basket"));
        // the main screen's basket tab shows the count and the same lines
        host.back().back();
        main();
        // The tab badge shows the item count, 3, not the number of lines.
        assertEquals("3", ((TextView) host.current().findViewById(fr.aldalio.app.R.id.menu_badge_textView)).getText().toString());
        host.menu("Panier");
        assertEquals("Aventures Boréales", text("label_product_name"));
        host.tap("ll_product_delete").tap(host.app().getString(fr.aldalio.app.R.string.yes));
        // With its only line deleted, the basket shows the start-shopping button instead of a
        // list.
        assertTrue(host.find("but_commencer_achat").isShown());
        host.tap("but_commencer_achat");
        assertTrue(host.describe().contains("*Catalogue"));
    }

    @Test
    public void advantageCode() {
        // an empty code leaves the modal open and asks for one
        addProduct().tap("textView_add_code_avantage").tap("but_valider_code_avantage");
        // Validating with no code keeps the modal open and shows its error text.
        assertTrue(host.find("textView_ca_ko").isShown());
        assertEquals("Veuillez saisir un code avantage.", text("textView_ca_ko"));
        host.type("editText_code_avantage", "PROMO10").tap("but_valider_code_avantage");
        assertEquals("PROMO10", basket().getAdvantageCode());
        double sum = basket().codeAvantageGetTotalAmount();
        // The discount is checked against a range, not an exact value; it is a negative amount
        // between -30 and -6.
        assertTrue(String.valueOf(sum), sum >= -30 && sum <= -6);
        // shown on the basket tab
        host.back().back();
        main().menu("Panier");
        assertEquals("PROMO10", text("label_code_avantage"));
        // The basket tab shows the amount as Java's plain double text, not as formatted euros.
        assertEquals(String.valueOf(sum), text("textView_code_avantage_price"));
    }

    @Test
    public void basketQrCode() {
        // logging in from the account tab warns that the guest's basket goes
        addProduct().back().back();
        main().menu("Compte");
        login();
        // Logging in from the account tab warns that the guest basket will be lost; after OK the
        // basket is empty.
        assertTrue(host.texts().contains("Attention, vous allez perdre votre panier actuel"));
        host.tap(host.app().getString(fr.aldalio.app.R.string.ok));
        assertEquals(0, basket().productsGet().size());
        addProduct();
        // Unlike the guest basket in the next test, a logged-in basket offers the QR code.
        assertTrue(host.find("ll_QRcode").isShown());
        host.tap("ll_QRcode").current(GenerateQRCodeActivity.class);
        ImageView qr = host.current().findViewById(fr.aldalio.app.R.id.imageView_qr_code);
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        // The QR value comes from the logged-in account's basket.
        assertEquals("MC4000000067890", basket().getQRcodeValue());
    }

    @Test
    public void savedBasketAndGuestBasketSyncedOnLogin() throws Exception {
        addProduct().tap("ll_number_product").row("listView_quantity", 1);
        assertFalse(host.current().findViewById(fr.aldalio.app.R.id.ll_QRcode).isShown());
        // kept on the device: a new manager (next start) reads it back
        BasketManager next = new BasketManager(host.app(), null);
        assertEquals(1, next.productsGet().size());
        assertEquals("10001", next.productsGet().get(0).getRef());
        assertEquals(2, next.productsGet().get(0).getQuantite());
        // logging in to order keeps the guest's basket and hands it to the account
        host.back().back();
        // Ordering from the basket tab leads to login; unlike the account-tab login, it keeps the
        // guest basket.
        main().menu("Panier").tap("but_commander");
        login();
        assertEquals(1, basket().productsGet().size());
        assertEquals(2, basket().productsGet().get(0).getQuantite());
        // The server's account file now holds product 10001, so the basket was sent there.
        assertTrue(new String(Files.readAllBytes(accounts.toPath()), "UTF-8").contains("10001"));
    }

    @Test
    public void basketSyncsOnReturnFromBackground() throws Exception {
        // from the product screen, which sends nothing when it comes back
        addProduct().back().current(fr.aldalio.app.controller.catalogue.ProduitDetailActivity.class);
        File log = new File(System.getProperty("server.dir", "target/server") + ".log");
        // The log length is noted first, so only entries written after this point are checked; the
        // cast assumes the log fits in an int.
        int before = (int) log.length();
        host.leave().comeBack();
        byte[] all = Files.readAllBytes(log.toPath());
        // Keeps only the bytes written during the leave-and-return, so an earlier ajoutPanier call
        // cannot satisfy the assertion.
        String after = new String(java.util.Arrays.copyOfRange(all, before, all.length), "UTF-8");
        assertTrue(after, after.contains("service=ajoutPanier"));
    }
}
