/*
 * Holds the JSON key names of an address record as public static strings.
 */
package fr.aldalio.app.helper.json;

public class JSONAddress {
    //Address
    public static String id = "id";
    public static String alias = "alias";
    public static String pays = "pays";
    public static String ste = "ste";
    public static String prenom = "prenom";
    public static String nom = "nom";
    public static String phone = "phone";
    public static String adr1 = "adr1";
    public static String adr2 = "adr2";
    public static String adr3= "adr3";
    public static String cp = "cp";
    public static String ville = "ville";
    /**
     * The default-address flags use the keys facturation and livraison, which differ from their
     * field names.
     */
    public static String invoiceIsDefault = "facturation";
    public static String deliveryIsDefault = "livraison";
}
