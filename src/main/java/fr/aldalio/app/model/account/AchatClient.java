/*
 * Holds one line of a customer's purchase history, filled once from a JSON object by the
 * package-private constructor and then read through getters. Only ref and prix can be changed
 * afterwards. The sale date is parsed from a yyyy-MM-dd string, the other fields are copied key by
 * key, and toString renders every field as one line of text.
 */
package fr.aldalio.app.model.account;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so an instance can be stored or passed as a whole along with its Date field.
 */
public class AchatClient implements Serializable{

	private static final long serialVersionUID = -2616423929942997642L;

    /**
     * ****************************************************************************************************************
     *
     *                                    PROPERTY
     *
     * ****************************************************************************************************************
     */
    private Date dateVente;
    /**
     * Product reference read from the "ref" key; it can be replaced later through setRef.
     */
    private String ref;
    private int quantite;
    private double prix;
    /**
     * Read from "prix_reprise", separate from prix; it has a getter but no setter.
     */
    private double prixReprise;
    /**
     * Read from "type_trans"; no getter exposes it, so it only shows up in toString.
     */
    private String typeTransaction;
    private int points;
    private String transactionTxt;

    /**
     * ****************************************************************************************************************
     *
     *                                    ACCESSOR
     *
     * ****************************************************************************************************************
     */
    public String getRef() {
        return ref;
    }
    public void setRef(final String ref) {
        this.ref = ref;
    }
    public int getQuantite() {
        return quantite;
    }
    public double getPrix() {
        return prix;
    }
    public void setPrix(final double prix) {
        this.prix = prix;
    }
    public double getPrixReprise() {
        return prixReprise;
    }
    public int getPoints() {
        return points;
    }
    public String getTransactionTxt() {
        return transactionTxt;
    }

    /**
     * ****************************************************************************************************************
     *
     *                                    CONSTRUCTOR
     *
     * ****************************************************************************************************************
     */
	AchatClient(final JSONObject obj) {

        // The pattern reads only the date part, so dateVente is midnight of that day in the
        // default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
        // Keys are read in this order. If one is missing or the date does not parse, the exception
        // is printed and the constructor still returns, so that field and every later one keep
        // their defaults (null or zero). For example, a missing "prix_reprise" leaves ref,
        // quantite and prix set, but prixReprise is 0.0 and typeTransaction, points and
        // transactionTxt stay null or 0. A bad date leaves every field unset.
        try {
            dateVente = df.parse(obj.getString("datevente"));
            ref = obj.getString("ref");
            quantite = obj.getInt("quantite");
            prix = obj.getDouble("prix");
            prixReprise = obj.getDouble("prix_reprise");
            typeTransaction = obj.getString("type_trans");
            points = obj.getInt("points");
            transactionTxt = obj.getString("trans_texte");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "AchatClient [dateVente=" + dateVente + ", ref=" + ref
                + ", quantite=" + quantite + ", prix=" + prix
                + ", prixReprise=" + prixReprise + ", typeTransaction="
                + typeTransaction + ", points=" + points + ", transactionTxt="
                + transactionTxt + "]";
    }

}
