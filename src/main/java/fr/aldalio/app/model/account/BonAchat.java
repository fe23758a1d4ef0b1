/*
 * Represents a purchase voucher of the account. It is built from a JSON object whose store id is
 * resolved against a list of Magasin objects, or by a debug constructor. Dates come in two
 * formats: emission as dd/MM/yyyy, validity and use as yyyy-MM-dd, with "0000-00-00" meaning the
 * voucher has not been used.
 */
package fr.aldalio.app.model.account;

import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.model.Magasin;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BonAchat implements Serializable {


	/**
	 * Read from the "QRCode" key of the JSON object.
	 */
	private String code;
	private String etat;
	private double valeur;
	private Date dateEmission;
	private Date dateValidite;
	private Date dateUtilisation;
	private Magasin mag;

    /**
     * Construit un bon d'achat a partir de sa representation JSON
     *
     * @param objbon le bon d'achat au format JSON
     * @param alMagasin les magasins dans lesquels chercher le magasin du bon
     */
	BonAchat(final JSONObject objbon, final List<Magasin> alMagasin) {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
        SimpleDateFormat dfMag = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);

        try {
            code = objbon.getString("QRCode");
            etat = objbon.getString("etat");
            valeur = objbon.getDouble("valeur");
            // The emission date uses the dd/MM/yyyy pattern, unlike the other two dates.
            dateEmission = dfMag.parse(objbon.getString("dateEmission"));
            Calendar c = Calendar.getInstance();
            c.setTime(df.parse(objbon.getString("date_validite")));

            // The validity is the parsed date itself: midnight at the start of the stated day, in
            // the default time zone.
            dateValidite = c.getTime();
            // The sentinel is compared before parsing, so an unused voucher gets a null
            // dateUtilisation rather than a parsed date.
            if(objbon.getString("date_utilisation").equals("0000-00-00")){
                dateUtilisation = null;
            }else{
                dateUtilisation = df.parse(objbon.getString("date_utilisation"));
            }

            // The raw "mag" string is passed to AldalioHelper.getMagasinById with the given list.
            // If an earlier key failed, this step is skipped and mag stays null.
            String magasin = objbon.getString("mag");
            if(magasin != null){
                mag = AldalioHelper.getMagasinById(alMagasin, magasin);
            }

        } catch (JSONException e) {
            // Failures are only printed; the constructor returns with every field after the
            // failing key left null or zero.
            e.printStackTrace();
        } catch (ParseException e) {
            Log.d("ParseException","in");
            e.printStackTrace();
        }
    }

	/**
	 * Permet de generer un bon d'achat pour le debugage
	 * 
	 */
	BonAchat() {

        // Debug instance: emission and validity are the creation time, while dateUtilisation and
        // mag stay null.
        this.code = "debug";
        this.etat = "bon for debug";
        this.valeur = 0;
        this.dateEmission = new Date();
        this.dateValidite = new Date();
	}

	public String getCode() {
		return code;
	}

    public void setCode(final String code) {
        this.code = code;
    }

	public String getEtat() {
		return etat;
	}

	public double getValeur() {
		return valeur;
	}

	public Date getDateEmission() {
		return dateEmission;
	}

	public Date getDateValidite() {
		return dateValidite;
	}
	
	public Date getDateUtilisation() {
		return dateUtilisation;
	}

	public Magasin getMag() {
		return mag;
	}

    public void setMag(final Magasin magasin) {
        this.mag = magasin;
    }


    @Override
    public String toString() {
        return "BonAchat [code=" + code + ", etat=" + etat + ", valeur="
                + valeur + ", dateValidite=" + dateValidite
                + ", dateUtilisation=" + dateUtilisation + ", mag=]";
    }
}
