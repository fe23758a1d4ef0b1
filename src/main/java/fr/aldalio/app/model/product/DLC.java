/*
 * Holds one downloadable-content entry. It is built either from a reference and code given
 * directly, or from a JSON object read key by key. The JSON constructor sets only the keys that
 * are present and leaves the rest null. A date that fails to parse leaves dateAchat null. A
 * JSONException stops the reading at that key, so later fields stay null. Both failures are only
 * printed and never reach the caller.
 */
package fr.aldalio.app.model.product;

import fr.aldalio.app.helper.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DLC implements Serializable {

	private static final long serialVersionUID = 5985057485905336554L;

	private String ref;
	private String dlc;

	/**
	 * Starts as the four-letter text "null", not a null reference, and keeps it until setCode is
	 * called. Neither constructor changes it.
	 */
	private String code = "null";
	private Date dateAchat;        // la date de l'achat éffectué
	private String jaquetteUrl;    // l'url de la jaquette
	private String title;          // le titre de la DLC

	public DLC(String ref, String dlc){
		this.ref = ref;
		this.dlc = dlc ;
	}

    public DLC(JSONObject jsonLinksDlc){
        // Dates must follow year-month-day, as in "2015-03-20"; other layouts throw a
        // ParseException below.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);

        Log.d("DLC_JSON : ", jsonLinksDlc+"");
        try{
            if (jsonLinksDlc.has("ref"))
                this.ref = jsonLinksDlc.getString("ref");
            if (jsonLinksDlc.has("codeDLC"))
                this.dlc = jsonLinksDlc.getString("codeDLC");
            if (jsonLinksDlc.has("jaquette_url"))
                this.jaquetteUrl = jsonLinksDlc.getString("jaquette_url");
            if (jsonLinksDlc.has("titre"))
                this.title = jsonLinksDlc.getString("titre");
            // A bad "datevente" is caught right here, so only dateAchat is lost; the other fields
            // are already set by this point.
            if (jsonLinksDlc.has("datevente"))
                try {
                    this.dateAchat = dateformat.parse(jsonLinksDlc.getString("datevente"));
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
        } catch(JSONException jsonEx){
            jsonEx.printStackTrace();
        }
    }

	@Override
	public String toString() {
		return "DLC [ref=" + ref + ", dlc=" + dlc + "]";
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getDlc() {
		return dlc;
	}

	public void setDlc(String dlc) {
		this.dlc = dlc;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Date getDateAchat() {
		return dateAchat;
	}

	public void setDateAchat(Date dateAchat) {
		this.dateAchat = dateAchat;
	}

	public String getJaquetteUrl() {
		return jaquetteUrl;
	}

	public void setJaquetteUrl(String jaquetteUrl) {
		this.jaquetteUrl = jaquetteUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
