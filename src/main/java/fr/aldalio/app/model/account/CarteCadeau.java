/*
 * Represents a gift card of the account, with code, optional CVV, value, dates, state, a selection
 * flag and its store. A card is built from server JSON in the same way as a purchase voucher,
 * except that the validity is moved one day forward. It can also be built locally from a code and
 * a value, or from a code and a CVV. carteCadeauCanBeSelected decides from the basket totals
 * whether gift cards may still be chosen.
 */
package fr.aldalio.app.model.account;

import fr.aldalio.app.helper.BasketManager;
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

public class CarteCadeau implements Serializable {

    /**
     * ****************************************************************************************************************
     *
     * PROPERTY
     *
     * ****************************************************************************************************************
     */
    private String code;
    /**
     * Filled only by the code-and-CVV constructor; null otherwise.
     */
    private String cvv;
    private double valeur;
    private Date dateValidite;
    private Date dateEmission;
    private Date dateUtilisation;
    private String etat;
    /**
     * Selection flag, false at construction and changed only through setCheck.
     */
    private Boolean isCheck = false;

    private Magasin mag;


    /**
     * ****************************************************************************************************************
     *
     * ACCESSEUR
     *
     * ****************************************************************************************************************
     */
    public Boolean getCheck() {
        return isCheck;
    }

    public void setCheck(final Boolean aBoolean) {
        isCheck = aBoolean;
    }

    public String getCode() {
        return code;
    }
    public void setCode(final String code) {
        this.code = code;
    }

    public String getCVV() {
        return cvv;
    }


    public double getValeur() {
        return valeur;
    }
    public void setValeur(final double valeur) {
        this.valeur = valeur;
    }

    public Date getDateValidite() {
        return dateValidite;
    }
    public void setDateValidite(final Date dateValidite) {
        this.dateValidite = dateValidite;
    }



    public Magasin getMag() {
        return mag;
    }
    public void setMag(final Magasin magasin) {
        this.mag = magasin;
    }


    /**
     * ****************************************************************************************************************
     *
     * CONSTRUCTEUR
     *
     * ****************************************************************************************************************
     */
	public CarteCadeau(final String code, final double valeur) {
        // All three dates are set to the creation time, while cvv, etat and mag stay null.
        this.code = code;
        this.valeur = valeur;
        this.dateEmission = new Date();
        this.dateUtilisation = new Date();
        this.dateValidite = new Date();
    }
    public CarteCadeau(final String code, final String cvv) {
        // A card known by code and CVV only: the value is 0 and every date is null.
        this.code = code;
        this.cvv = cvv;
    }
	/**
	 * Reads the same keys as a purchase voucher. A JSONException or ParseException is printed and
	 * the fields after the failing key stay null or zero.
	 */
	public CarteCadeau(final JSONObject objbon, final List<Magasin> alMagasin) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
        SimpleDateFormat dfMag = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);

        try {
            code = objbon.getString("QRCode");
            etat = objbon.getString("etat");
            valeur = objbon.getDouble("valeur");
            dateEmission = dfMag.parse(objbon.getString("dateEmission"));
            Calendar c = Calendar.getInstance();
            c.setTime(df.parse(objbon.getString("date_validite")));
            // Shifts the validity one day forward, so the stored instant is the start of the day
            // after the stated date and the whole stated day lies before it.
            c.add(Calendar.DATE,1);

            dateValidite = c.getTime();
            // The "0000-00-00" sentinel is tested before parsing and turned into a null
            // dateUtilisation.
            if(objbon.getString("date_utilisation").equals("0000-00-00")){
                dateUtilisation = null;
            }else{
                dateUtilisation = df.parse(objbon.getString("date_utilisation"));
            }

            String magasin = objbon.getString("mag");
            if(magasin != null){
                // The store is looked up with the raw "mag" string in the given list.
                mag = AldalioHelper.getMagasinById(alMagasin, magasin);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            Log.d("ParseException","in");
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "CarteCadeau [code=" + code + ", etat=" + etat + ", valeur="
                + valeur + ", dateValidite=" + dateValidite
                + ", dateUtilisation=" + dateUtilisation + ", mag=]";
    }

    public static boolean carteCadeauCanBeSelected(final BasketManager basketManager) {
        // True only when vouchers plus advantage codes stay strictly below totalTTC. For example,
        // 20 + 5 = 25 against 30 gives true, while 25 + 5 = 30 against 30 gives false, because
        // equality already covers the total.
        return !(basketManager.bonsGetTotalAmount() + basketManager.codeAvantageGetTotalAmount() >= basketManager.totalTTC());
    }
}
