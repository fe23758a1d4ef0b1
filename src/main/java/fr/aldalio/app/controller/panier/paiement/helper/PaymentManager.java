/*
 * Builds the inner part of a JSON address object (key/value pairs with no surrounding braces) from
 * a store, a customer address or a pickup point, and checks which payment result page a URL is.
 * All three builders write the same eight keys in the same order: lastname, firstname, street1,
 * street2, city, zipcode, phone, country. Only the customer address passes its values through
 * jsonEscape. The URL checks each require both the domain test in AldalioHelper and a page name
 * found anywhere in the URL.
 */
package fr.aldalio.app.controller.panier.paiement.helper;

import org.json.JSONObject;

import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.model.Magasin;
import fr.aldalio.app.model.account.Address;
import fr.aldalio.app.model.basket.PointRetraitAcheminement;

public class PaymentManager {
    //get format address for Magasin
    public static String buildAddressForMagasin(Magasin m) {
        // A null store gives null, while a null customer address gives an empty string.
        if (m == null)
            return null;
        // Store rows carry no person, so both name keys are empty, and the country is fixed to FR.
        return "\"lastname\":\"\",\"firstname\":\"\",\"street1\":\"" + m.getAdresse1() + "\",\"street2\":\"" + m.getAdresse2() + "\",\"city\":\"" + m.getVille() + "\",\"zipcode\":\"" + m.getCodePostal() + "\",\"phone\":\"" + m.getTel() + "\",\"country\":\"FR\"";
    }

    //get format address for Address
    public static String buildAddressForAddress(Address a) {
        // Stays empty when the address is null, so callers get "" rather than null.
        String retour = "";
        String phoneNmbr = "";
        if (a != null) {
            // getTelephone must not return null here, since equals is called on it.
            if (!a.getTelephone().equals("")) {
                phoneNmbr = a.getTelephone();
            }
            // street2 is always empty for customer addresses; each other value is escaped, so a
            // surname like O"Neil becomes O\"Neil inside the quotes.
            retour = "\"lastname\":\"" + jsonEscape(a.getNom()) + "\",\"firstname\":\"" + jsonEscape(a.getPrenom()) + "\",\"street1\":\"" + jsonEscape(a.getAdressePostale()) + "\",\"street2\":\"" + "" + "\",\"city\":\"" + jsonEscape(a.getVille()) + "\",\"zipcode\":\"" + jsonEscape(a.getCodePostal()) + "\",\"phone\":\"" + jsonEscape(phoneNmbr) + "\",\"country\":\"" + jsonEscape(a.getPays()) + "\"";
        }
        return retour;
    }

    //get format address for RetraitAcheminement
    public static String buildAddressForPointRetrait(PointRetraitAcheminement a) {
        return "\"lastname\":\"\",\"firstname\":\"\",\"street1\":\"" + a.getAdresse1() + "\",\"street2\":\"" + a.getAdresse2() + "\",\"city\":\"" + a.getLocalite() + "\",\"zipcode\":\"" + a.getCodePostal() + "\",\"phone\":\"\",\"country\":\"FR\"";
    }

    //check if success url, no error
    public static boolean URLisSuccess(String url) {
        // contains matches the page name anywhere, including in a query string, so the domain test
        // is what limits the match to the payment host.
        if (AldalioHelper.urlIsOnAldalioWSDomain(url) && url.contains("success.php")) {
            return true;
        }
        return false;
    }

    //check if url is the loading error page of payement system
    public static boolean URLisErrorLoading(String url) {
        if (AldalioHelper.urlIsOnAldalioWSDomain(url) && url.contains("error_loading.php")) {
            return true;
        }
        return false;
    }

    //check if url return an error in payement
    public static boolean URLisErrorPayment(String url) {
        if (AldalioHelper.urlIsOnAldalioWSDomain(url) && url.contains("error_payment.php")) {
            return true;
        }
        return false;
    }

    //escape a value for use inside a JSON string literal
    private static String jsonEscape(Object value) {
        // quote escapes the text and wraps it in double quotes; String.valueOf turns a null value
        // into the text null.
        String quoted = JSONObject.quote(String.valueOf(value));
        // Strips the two outer quotes, so a"b goes through "a\"b" and returns a\"b, ready to sit
        // between the quotes the builders add.
        return quoted.substring(1, quoted.length() - 1);
    }
}
