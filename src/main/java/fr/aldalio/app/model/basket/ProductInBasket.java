/*
 * Represents one product line in the basket: its reference, display data, quantity with an upper
 * limit, unit prices and two Garantie options. It can be built from a Produit, from a bare
 * reference, quantity and price, or from a full set of values. The constructors choose between a
 * promotional and a regular price, and toJSONForSave turns the line into a hand-written JSON
 * string.
 */
package fr.aldalio.app.model.basket;

import fr.aldalio.app.helper.json.JSONBasket;
import fr.aldalio.app.model.product.Produit;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ProductInBasket implements Serializable {

    private String ref;
    private String title;
    private String image_url;
    private String format;
    private int quantite = 1;
    /**
     * Upper bound for quantite, 4 unless the full constructor supplies another value; getQuantite
     * and setQuantite clamp to it.
     */
    private int maxQuantity = 4;
    private double priceDisplayForUnit = 0;
    /**
     * A value of -1 marks the absence of a regular price distinct from the displayed one;
     * isSubjectToPromo tests against this value.
     */
    private double priceNotPromoForUnit = -1;
    private String platform;
    private String bonus = "";
    private java.util.List<Pastille> pastilles;
    private Garantie garantieJeuIndestructible = new Garantie();
    private Garantie garantieExtensionDeGarantie = new Garantie();

    public ProductInBasket (Produit product)
    {
        this.ref = product.getRef();
        this.title = product.getTitre();
        this.format = product.getFormat();
        this.platform = product.getPlateforme();
        this.quantite = 1;

        // A positive special price wins. With prixSpecial 19.99 and prixVente 29.99, the line
        // displays 19.99 and keeps 29.99 as the regular price. With prixSpecial 0, it displays
        // prixVente and leaves the regular price at -1.
        if (product.getPrixSpecial() > 0)
        {
            this.priceDisplayForUnit = product.getPrixSpecial();
            this.priceNotPromoForUnit = product.getPrixVente();
        }
        else
        {
            this.priceDisplayForUnit = product.getPrixVente();
        }

        this.pastilles = new ArrayList<Pastille>();
    }

    /**
     * Minimal line with only a reference, quantity and price; title, format, platform and
     * pastilles stay null, and both guarantees are unselected defaults.
     */
    public ProductInBasket (String ref, int quantity, double PrixPourUnProduit )
    {
        this.ref = ref;
        this.quantite = quantity;
        this.priceDisplayForUnit = PrixPourUnProduit;
    }

    public ProductInBasket(String title, String image_url, String ref, int quantity, String format, double prixNotPromoForUnit, double prixPourUnProduit, String platform, String bonus, List<Pastille> pastilles, int maxQuantity, Garantie garantieJeuIndestructible, Garantie garantieExtensionDeGarantie) {
        this.title = title;
        this.image_url = image_url;
        this.ref = ref;
        this.quantite = quantity;
        this.format = format;
        // When the unit price equals the JSONBasket.prixSpecialNull marker, the regular price is
        // displayed and the marker is stored as the not-promo price, so
        // priceNotPromoShouldBeDisplayed returns false. Otherwise the unit price is displayed and
        // prixNotPromoForUnit is kept as the regular price.
        if (prixPourUnProduit == JSONBasket.prixSpecialNull)
        {
            this.priceDisplayForUnit = prixNotPromoForUnit;
            this.priceNotPromoForUnit = prixPourUnProduit;
        }
        else
        {
            this.priceDisplayForUnit = prixPourUnProduit;
            this.priceNotPromoForUnit = prixNotPromoForUnit;
        }
        this.garantieJeuIndestructible = garantieJeuIndestructible;
        this.garantieExtensionDeGarantie = garantieExtensionDeGarantie;

        this.platform = platform;
        this.bonus = bonus;
        this.pastilles = pastilles;
        this.maxQuantity = maxQuantity;
    }

    public Garantie getGarantieJeuIndestructible() {
        return garantieJeuIndestructible;
    }

    public Garantie getGarantieExtensionDeGarantie() {
        return garantieExtensionDeGarantie;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    public List<Pastille> getPastilles() {
        return pastilles;
    }

    public String titleGet() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    /**
     * Clamps on read and writes the clamped value back: with maxQuantity 4, a stored 6 becomes 4
     * before it is returned.
     */
    public int getQuantite() {

        if (this.quantite > this.maxQuantity)
        {
            this.quantite = this.maxQuantity;
        }

        return quantite;
    }

    public void setQuantite(int quantite) {
        // Caps at maxQuantity only; zero or negative values are kept as given.
        this.quantite = (quantite>maxQuantity)?maxQuantity:quantite;

    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public double priceDisplayForUnitGet() {
        return priceDisplayForUnit;
    }

    public double priceNotPromoForUnitGet() {
        return priceNotPromoForUnit;
    }

    public boolean priceNotPromoShouldBeDisplayed()
    {
        // Tests against the JSONBasket.prixSpecialNull marker, whereas isSubjectToPromo tests
        // against -1.
        if (priceNotPromoForUnit != JSONBasket.prixSpecialNull)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public String platformGet() {
        return platform;
    }

    public String getBonus()
    {
        return bonus;
    }

    public void setBonus(String bonus) {
        this.bonus = bonus;
    }

    public String toJSONForSave()
    {
        // The single indestructibleCheck value is true when either guarantee, the extension or the
        // indestructible one, is selected.
        Boolean iSelectedIndestructible = false;

        if (garantieExtensionDeGarantie.isSelectedByUserGet())
        {
            iSelectedIndestructible = true;
        }

        if (garantieJeuIndestructible.isSelectedByUserGet())
        {
            iSelectedIndestructible = true;
        }

        String prod = "";
        try {
            // Each value is URL-encoded as UTF-8 before being placed in quotes, so a ref of A B is
            // written as A+B. quantite is read from the field directly, not through getQuantite.
            prod = "{" +
                    "\"ref\":\"" +  URLEncoder.encode(ref,"UTF-8") +  "\"," +
                    "\"quantity\":\"" + URLEncoder.encode(String.valueOf(quantite),"UTF-8") +  "\"," +
                    "\"price\":\"" + URLEncoder.encode(String.valueOf(priceDisplayForUnit),"UTF-8") +  "\"," +
                    "\"indestructibleCheck\":\"" + URLEncoder.encode(iSelectedIndestructible.toString(),"UTF-8") +  "\"" +
                    "}";
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback, which writes the raw
            // values, is not expected to run.
            e.printStackTrace();

            prod = "{" +
                    "\"ref\":\"" + ref +  "\"," +
                    "\"quantity\":\"" + quantite +  "\"," +
                    "\"price\":\"" + priceDisplayForUnit +  "\"," +
                    "\"indestructible_check\":\"" + iSelectedIndestructible.toString() +  "\"" +
                    "}";
        }

        return prod;
    }

    public boolean isSubjectToPromo()
    {
        if (priceNotPromoForUnit != -1){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public String toString() {

        // Debug description that includes both guarantees through Garantie.toString.
        String descriptionProduitPanier = "{" +
                "ref: " + ref +
                " - quantity: " + quantite +
                " - priceDisplayForUnit : " + priceDisplayForUnit +
                " - indestructible : " + garantieJeuIndestructible.toString() +
                " - extension : " + garantieExtensionDeGarantie.toString() +
                "}";
        return descriptionProduitPanier;
    }
}
