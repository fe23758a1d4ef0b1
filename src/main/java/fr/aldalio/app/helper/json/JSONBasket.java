/*
 * Holds the JSON key names and fixed values used for basket, payment, delivery and order data, as
 * public static members. Fields not marked final can be reassigned from any code, so their values
 * hold only while nothing changes them.
 */
package fr.aldalio.app.helper.json;

public class JSONBasket {
    //Avantages
    public static String bonAchat = "bonAchat";
    public static String carteCadeau = "carteCadeau";
    public static String pastilles = "pastilles";
    //Messages publicitaires
    public static String horaires = "horaires";
    public static String coordonnees = "coordonnees";
    public static String message = "message";
    public static String additionnalMessage = "additionnalMessage";
    public static String texts = "texts";
    public static String text = "text";
    public static String backgroundColor = "backgroundColor";
    public static String textColor = "textColor";
    //Total
    public static String totalTTC = "totalTTC";
    //Paiement
    public static String paiement = "paiement";
    public static String maglist = "maglist";
    public static String panier = "panier";
    public static String price = "price";
    public static String montant = "montant";
    public static String cb = "cb";
    public static String format = "format";
    public static String numero = "numero";
    public static String cryptogramme = "cryptogramme";
    public static String qrCode = "qrCode";
    public static String adresseLivraison = "adresseLivraison";
    public static String adresseFacturation = "adresseFacturation";
    public static String livraison = "livraison";
    public static String selectedTransport = "selectedTransport";
    public static String type = "type";
    public static String prix = "prix";
    public static String quantite = "quantite";
    public static String ref = "ref";
    public static String titre = "titre";
    public static String header = "header";
    public static String cmdid = "cmdid";
    public static String megacarte = "megacarte";
    public static String megacarte_classe = "megacarte_classe";
    public static String cmd_message = "cmd_message";
    public static String type_transaction = "type_transaction";
    /**
     * Holds a value, Vente, rather than a key name.
     */
    public static String type_transaction_Vente = "Vente";
    public static String proposition_ope = "proposition_ope";
    public static String tableau_code_promo = "tableau_code_promo";
    public static String tableau_code_promo_trouve = "tableau_code_promo_trouve";
    public static String corresp_machine = "corresp_machine";
    /**
     * Unlike the keys around it, this is the int -1, a value to compare against rather than a name
     * to look up.
     */
    public static int cmdidError = -1;
    public static String context = "context";
    public static String libTransport = "libTransport";

    /**
     * The final strings down to solde hold values, not key names; several contain spaces, e.g.
     * socolissimo sans sig, and those spaces are part of the value.
     */
    public static final String stockMagasin = "stock magasin";
    public static final String chronopost = "express";
    /**
     * This value has the same text, email, as the email key further down.
     */
    public static final String demat = "email";
    public static final String colissimoBureauDePoste = "socolissimo poste";
    public static final String colissimoCommercant = "socolissimo commercant a";
    public static final String colissimoMesAddresses = "socolissimo sans sig";

    public static final String retraitMagasin = "aldalio";
    public static final String solde = "solde";

    /**
     * A date pattern in java.text.SimpleDateFormat syntax: two-digit day, two-digit month and
     * four-digit year, separated by slashes.
     */
    public static final String carteCadeauServerDateFormat = "dd/MM/yyyy";
    public static String availableTransports = "availableTransports";

    /**
     * prix_vente and prix_special carry the same text as keys in JSONProduct.
     */
    public static String prix_vente = "prix_vente";
    public static String prix_special = "prix_special";
    /**
     * Another -1 value, here a double, rather than a key.
     */
    public static double prixSpecialNull = -1;
    /**
     * Holds both a key and its value, commander=1, not a bare key name.
     */
    public static String orderIDParameter = "commander=1";
    /**
     * codeCarte and dateValidite are final, unlike most keys here.
     */
    public static final String codeCarte = "code_carte";
    public static final String dateValidite = "date_validite";
    public static String quantite_max = "quantite_max";


    public static String code_magasin = "code_magasin";

    //Email
    public static String email = "email";

    public static String relaisid = "relaisid";
    public static String platform = "platform";
    public static String nombre_operation = "nombre_operation";
    public static String emballageCadeau = "emballageCadeau";
    public static String prixEmballageCadeau = "prixEmballageCadeau";
    public static String emballageCadeauSelected = "emballageCadeauSelected";
    public static String creationMegacarte = "creationMegacarte";
    public static String jaquette_url = "jaquette_url";

    public static String dateNaissance = "dateNaissance";
    public static String garantieJeuIndestructible = "garantieJeuIndestructible";
    public static String garantieConsole = "garantieConsole";
    public static String avantages = "avantages";
}
