/*
 * Drives the account screens in Robolectric against the shared test server: editing personal
 * details, setting newsletter and paperless-voucher choices, and managing the address book, all
 * under one e-mail account. Before each test, setUp makes sure the server runs and keeps a byte
 * copy of the server's accounts JSON; restore writes those bytes back afterwards, so changes made
 * through the app or by a test's own file edit do not reach the next test. infos creates the Host
 * that every other helper reads and then calls login, which ends on the personal-information
 * screen. lastAddressRequest reads the server log to check what the app really sent for address
 * changes.
 */
package fr.aldalio.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.aldalio.app.R;
import fr.aldalio.app.TestServer;
import fr.aldalio.app.controller.compte.userInformation.UserInformationActivity;
import fr.aldalio.app.controller.compte.userInformation.UserInformationEdit;
import fr.aldalio.app.controller.compte.userInformation.adresse.controller.AjouterEditerActivity;
import fr.aldalio.app.controller.compte.userInformation.adresse.controller.CarnetAdressesActivity;
import fr.aldalio.app.host.Host;

/** Personal data, newsletters and paperless vouchers, the address book (marie.martin; server data restored). */
@RunWith(RobolectricTestRunner.class)
public class PersonalDataJobsTest {

    /**
     * Resolved under the server.dir system property, defaulting to target/server;
     * lastAddressRequest finds the server log by climbing back up from this same path.
     */
    private final File accounts = new File(System.getProperty("server.dir", "target/server"), "data/ws/comptes.json");
    private byte[] saved;
    private Host host;

    @Before
    public void setUp() throws Exception {
        TestServer.ensureStarted();
        // Taken before any test step, including the direct rewrite in
        // newslettersAndPaperlessVouchers, so restore always has the untouched file.
        saved = Files.readAllBytes(accounts.toPath());
    }

    @After
    public void restore() throws Exception {
        // JUnit runs this after failed tests too, so a failing assertion still leaves the server
        // data as it was.
        Files.write(accounts.toPath(), saved);
    }

    private Host infos() {
        // The field is set only here, so text, icon, login and lastAddressRequest's callers must
        // run after infos or they dereference a null host.
        host = new Host().launch();
        return login();
    }

    private Host login() {
        // Opens the account tab from the menu, which lets the newsletter test call login again
        // after disconnecting without relaunching.
        host.menu("Compte").tap("tv_login_choice_email")
                .type("edt_login_email", "marie.martin@mail.example").type("edt_login_password", "Marie2018")
                .tap("fl_login_connexion");
        return host.tap("fl_compte_infos");
    }

    private String text(String id) {
        return ((android.widget.TextView) host.find(id)).getText().toString();
    }

    /** The last setUsersAdresse request that the server got. */
    private String lastAddressRequest() throws Exception {
        // Three getParentFile calls climb from data/ws/comptes.json back to the server directory,
        // then ".log" is appended to that path, so target/server gives target/server.log.
        List<String> log = Files.readAllLines(new File(accounts.getParentFile().getParentFile().getParentFile() + ".log")
                .toPath(), StandardCharsets.UTF_8);
        // Scans from the end so the newest matching request wins when a test has sent several
        // (add, then edit, then delete).
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).contains("service=setUsersAdresse")) {
                // Decoded so assertions can match plain JSON such as "nom":"Martin" instead of
                // percent-encoded text.
                return java.net.URLDecoder.decode(log.get(i), "UTF-8");
            }
        }
        // An empty result makes every caller's contains check fail, with the empty string as the
        // failure message.
        return "";
    }

    @Test
    public void editBirthDateEmailAndPhone() {
        // Five digits are not a valid phone number, so validation shows the phone error message
        // instead of saving.
        infos().tap("fl_infos_tel").type("edt_edit_infos_tel", "06112").tap("fl_edit_infos_validate");
        assertTrue(host.texts().contains(host.app().getString(R.string.login_error_tel)));
        // After back the edit form is current again with its input kept, so only the wrong field
        // is retyped before the bad e-mail is tried.
        host.back().type("edt_edit_infos_tel", "0611223344").type("edt_edit_infos_email", "marie@");
        host.tap("fl_edit_infos_validate");
        assertTrue(host.texts().contains(host.app().getString(R.string.login_error_email)));
        host.back().tap("tv_edit_infos_dob");
        DatePickerDialog picker = (DatePickerDialog) host.dialog();
        // DatePicker months count from zero, so month 1 is February: 5 February 1991 is shown as
        // 05/02/1991 in the assertion below.
        picker.getDatePicker().updateDate(1991, 1, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the dialog's date callback run before more input; "Ok" then dismisses the
        // message shown after a successful save.
        host.idle().type("edt_edit_infos_email", "marie.new@mail.example").tap("fl_edit_infos_validate").tap("Ok");
        host.current(UserInformationActivity.class);
        assertEquals("05/02/1991", text("tv_compte_infos_dob"));
        assertEquals("0611223344", text("tv_compte_infos_tel"));
        // the new address waits for its validation: the screen tells so, at once and when opened again
        assertTrue(text("tv_compte_email_modif").contains("marie.new@mail.example"));
        // Reopening the screen from the account menu proves the pending address comes back with
        // the account data, not only from the screen just left.
        host.back().tap("fl_compte_infos");
        assertTrue(text("tv_compte_email_modif").contains("marie.new@mail.example"));
    }

    @Test
    public void newslettersAndPaperlessVouchers() throws Exception {
        // Turns the paperless-voucher flag off by a plain text replace, which depends on the exact
        // spacing in the JSON file; if that text is not found, the file is written back unchanged.
        Files.write(accounts.toPath(), new String(saved, StandardCharsets.UTF_8)
                .replace("\"bons_achats_dematerialises\": true", "\"bons_achats_dematerialises\": false")
                .getBytes(StandardCharsets.UTF_8));
        infos().tap("fl_compte_newsletter2");
        assertTrue(host.texts().contains(host.app().getString(R.string.newsletter_enable)));
        host.tap("Oui");
        // The drawable's source resource id tells the selected icon (ic_prefs_item_sel) from the
        // plain one (ic_prefs_item).
        assertEquals(R.drawable.ic_prefs_item_sel, icon("iv_compte_newsletter2"));
        host.tap("fl_infos_bons_demat").tap("Oui");
        // Once paperless vouchers are accepted, their row is hidden rather than shown as ticked.
        assertFalse(host.current().findViewById(R.id.fl_infos_bons_demat).isShown());
        // the choices come back with the account on the next login
        host.back().tap("tv_compte_disconnect").tap(host.app().getString(R.string.confirm));
        login();
        assertEquals(R.drawable.ic_prefs_item_sel, icon("iv_compte_newsletter2"));
        // The first newsletter was never touched, so it must still be unselected after the new
        // login.
        assertEquals(R.drawable.ic_prefs_item, icon("iv_compte_newsletter1"));
        assertFalse(host.current().findViewById(R.id.fl_infos_bons_demat).isShown());
    }

    private int icon(String id) {
        // Robolectric's shadow records which resource a drawable was inflated from, which lets
        // icon() compare against R.drawable ids.
        return shadowOf(((ImageView) host.find(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void addEditAndDeleteAnAddress() throws Exception {
        // Row 1 of the alias list is the account's default address, so the long press asks to
        // delete it and is refused.
        infos().tap("fl_adresse").longTap("textAlias#1");
        // the default address cannot go
        assertTrue(host.toast().startsWith("Vous ne pouvez pas supprimer"));
        host.tap("floatingActionButtonAjouter");
        host.type("prenom", "Léa").type("telephone", "0611223344").type("adressePostale", "3 rue de la Paix")
                .type("codePostal", "75002").type("ville", "Paris").type("societe", "ACME")
                .type("complementAdresse", "Bât. B").type("noteDeLivraison", "Code 1234").tap("but_enregistrer");
        // Every field but the last name is filled, so saving reports only the full last-name
        // error.
        assertTrue(host.texts().contains(host.app().getString(R.string.errorNom_full)));
        host.tap(host.app().getString(R.string.ok)).type("nom", "Martin").tap("but_enregistrer");
        host.current(CarnetAdressesActivity.class);
        // The screen text is the failure message; a row reads last name, first name, then street -
        // postal code city on a second line.
        assertTrue(host.texts(), host.texts().contains("Martin Léa\n3 rue de la Paix - 75002 Paris"));
        String add = lastAddressRequest();
        // The delivery note is sent as adr3 and the company as ste; livraison is false because the
        // default-delivery switch was left alone.
        assertTrue(add, add.contains("action=add") && add.contains("\"nom\":\"Martin\"") && add.contains("\"ste\":\"ACME\"")
                && add.contains("\"adr3\":\"Code 1234\"") && add.contains("\"livraison\":false") && add.contains("email=marie"));

        // Opens the new address (list row 1), then picks alias row 1, which the next assertion
        // shows is "Au bureau".
        host.row("list", 1).tap("labelAlias").row("activity_alias", 1);
        assertEquals("Au bureau", text("labelAlias"));
        // Leaving the form with back saves the edit: the list then shows both the new alias and
        // the new city.
        host.type("ville", "Lyon").back();
        assertTrue(host.texts().contains("Au bureau"));
        assertTrue(host.texts().contains("75002 Lyon"));
        String edit = lastAddressRequest();
        // The added address got id 1 on the server, and the edit is sent under that id.
        assertTrue(edit, edit.contains("action=edit") && edit.contains("\"alias\":\"Au bureau\"") && edit.contains("\"id\":1"));

        host.row("list", 1).tap("but_supprimer").tap("Oui");
        String delete = lastAddressRequest();
        // A delete sends only the address id, not the whole record.
        assertTrue(delete, delete.contains("action=delete&address={\"id\":1}"));
        assertFalse(host.texts().contains("Au bureau"));
        // The delivery note no longer appears in the server file, so the record is gone there too,
        // not only from the list.
        assertFalse(new String(Files.readAllBytes(accounts.toPath()), StandardCharsets.UTF_8).contains("Code 1234"));
    }

    @Test
    public void addressFormChecksAndDefaults() throws Exception {
        infos().tap("fl_adresse").tap("floatingActionButtonAjouter");
        AjouterEditerActivity form = host.current(AjouterEditerActivity.class);
        // a new address next to a default one is not default unless asked
        assertFalse(((android.widget.Switch) form.findViewById(R.id.switch_livraison)).isChecked());
        assertTrue(form.findViewById(R.id.switch_livraison).isShown());
        EditText nom = form.findViewById(R.id.nom);
        // Hyphens, apostrophes and accented letters are all accepted in a last name.
        for (String ok : new String[]{"Jean-Pierre", "O'Neil", "Éloïse"}) {
            nom.setText(ok);
            assertTrue(ok, form.validateLastName());
        }
        // An empty name and a name with digits are both rejected.
        for (String bad : new String[]{"", "R2D2"}) {
            nom.setText(bad);
            assertFalse(bad, form.validateLastName());
        }
        EditText tel = form.findViewById(R.id.telephone);
        tel.setText("+33612345678");
        assertTrue(form.validateTelephone());
        // A number with the +33 prefix passes, while one starting with 00 fails.
        tel.setText("0012345678");
        assertFalse(form.validateTelephone());
        EditText cp = form.findViewById(R.id.codePostal);
        cp.setText("7500");
        // Four digits fail while France is selected, but pass once Belgique is chosen, so the
        // postal-code rule depends on the country spinner.
        assertFalse(form.validateCodePostal());
        Spinner pays = form.findViewById(R.id.pays);
        pays.setSelection(((ArrayAdapter<String>) pays.getAdapter()).getPosition("Belgique"));
        assertTrue(form.validateCodePostal());
        // France is selected again so that 7500 is invalid for the fieldsAreValid check below.
        pays.setSelection(((ArrayAdapter<String>) pays.getAdapter()).getPosition("France"));
        nom.setText("Martin");
        ((EditText) form.findViewById(R.id.prenom)).setText("Léa");
        tel.setText("0611223344");
        ((EditText) form.findViewById(R.id.adressePostale)).setText("1 rue Haute, bat. A&B");
        // fieldsAreValid gives back an error message: here the postal-code one, since 7500 is the
        // only bad field; after the fixes below it returns null.
        assertEquals(host.app().getString(R.string.errorCodePostal_full), form.fieldsAreValid());
        cp.setText("75002");
        ((EditText) form.findViewById(R.id.ville)).setText("Paris");
        assertNull(form.fieldsAreValid());

        // made the default delivery and billing address, it takes the flag from the old one
        host.tap("switch_livraison_ll").tap("switch_facturation_ll").tap("but_enregistrer");
        String add = lastAddressRequest();
        assertTrue(add, add.contains("\"livraison\":true") && add.contains("\"facturation\":true"));
        assertTrue(add, add.contains("bat. A&B"));
        // The app's account model: the old address at index 0 has lost its default-delivery flag,
        // and the new one at index 1 is the default billing address.
        List<?> adresses = ((fr.aldalio.app.Aldalio) host.app()).compteClientGet().getAdresses();
        assertFalse(((fr.aldalio.app.model.account.Address) adresses.get(0)).getLivraisonIsDefault());
        assertTrue(((fr.aldalio.app.model.account.Address) adresses.get(1)).getInvoiceIsDefault());
        assertNotNull(host.find("text_facturation_livraison"));
        // Opening the address that is now default hides its delete button.
        host.row("list", 1);
        assertFalse(host.current().findViewById(R.id.but_supprimer).isShown());
    }
}
