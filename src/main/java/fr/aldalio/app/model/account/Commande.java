/*
 * Holds one customer order read from a JSON object: its header fields and a list of CommandeDetail
 * lines, one per entry of the "detail" array. The constructor rejects bad input. A missing
 * required key, a detail line that cannot be read, or a date not in dd/MM/yyyy form raises an
 * IllegalArgumentException that wraps the cause. Only numVente is optional; it stays null when
 * absent.
 */
package fr.aldalio.app.model.account;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Commande implements Serializable {

	private static final long serialVersionUID = 2508361501696075940L;

	/****************************************************************************************************************** 
	 * 
	 * 									CLASS INTERNE
	 * 
	 *******************************************************************************************************************/
	public class CommandeDetail implements Serializable {

		/****************************************************************************************************************** 
		 * 
		 * PROPERTY
		 * 
		 *******************************************************************************************************************/
		
		private static final long serialVersionUID = 4232472156769406459L;

		/**
		 * As a non-static inner class, each detail keeps a reference to its enclosing Commande,
		 * which is serialized along with it.
		 */
		private String ref;
		private int quantite;
		private double prix;
		private String etat;
		private String URLSuivi;


		/****************************************************************************************************************** 
		 * 
		 * 								CONSTRUCTOR
		 * 
		 *******************************************************************************************************************/
		CommandeDetail(final JSONObject obj) throws JSONException {
            // Every key is required. A missing one throws a JSONException up to the Commande
            // constructor, which wraps it.
            ref = obj.getString("ref");
            quantite = obj.getInt("quantite");
            prix = obj.getDouble("prix");
            etat = obj.getString("etat");
            URLSuivi = obj.getString("URLSuivi");
        }

		/****************************************************************************************************************** 
		 * 
		 * ACCESSEUR
		 * 
		 *******************************************************************************************************************/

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

	    public String getURLSuivi() {
	        return URLSuivi;
	    }
	}

	/******************************************************************************************************************
	 * 
	 * 									PROPERTY
	 * 
	 *******************************************************************************************************************/
	private String id;
	/**
	 * Parsed with the dd/MM/yyyy pattern; it is midnight of that day in the default time zone.
	 */
	private Date dateCmd;
	/**
	 * Read from the "fraisPort" key and kept separate from total.
	 */
	private double fraisPort;
	private double total;
	private String etat;
	private String QRCode;
	/**
	 * Once the constructor returns, it holds one entry per array element in array order, possibly
	 * none for an empty array.
	 */
	private List<CommandeDetail> detail;
	/**
	 * Null when the JSON has no "numVente" key.
	 */
	private String numVente;


	
	/****************************************************************************************************************** 
	 * 
	 * 									ACCESSEUR
	 * 
	 ******************************************************************************************************************/

    /** ID
     * @return the ref of the command
     */
    public String getId() {
		return id;
	}
	public void setId(final String id) {
		this.id = id;
	}
	/** DATECMD
	 * @return the date of the command
	 */
	public Date getDateCmd() {
		return dateCmd;
	}

	/** TOTAL
	 * @return the total cost of the order
	 */
	public double getTotal() {
		return total;
	}

    /** ETAT
     * @return the state of the order
     */
    public String getEtat() {
		return etat;
	}

    /** QRcode
     * @return the QRCode used for QR Code Reader
     */
    public String getQRCode() {
		return QRCode;
	}

	/** DETAIL
	 *
	 * @return the products as a list of "CommandeDetail" object
	 */
	public List<CommandeDetail> getDetail() {
        return detail;
    }

    /**
     *
     * @return numVente
     */
    public String getNumVente() {
        return numVente;
    }

	/****************************************************************************************************************** 
	 * 
	 * 									CONSTRUCTOR
	 * 
	 ******************************************************************************************************************/
	Commande(final JSONObject obj) {
        SimpleDateFormat dfCmd = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);

        try {
            id = obj.getString("cmdid");
            dateCmd = dfCmd.parse(obj.getString("datecmd"));
            fraisPort = obj.getDouble("fraisPort");
            total = obj.getDouble("total");
            etat = obj.getString("etat");
            // Only the newline character is replaced, so a "\r\n" pair leaves its carriage return
            // in place.
            if (etat != null) {
                // Remplacement des retours chariot en espace pour eviter l'effet de saut de ligne
                etat = etat.replace("\n", " ");
            }
            QRCode = obj.getString("QRCode");
            // has() lets orders without a sale number load, while every other key is required.
            if (obj.has("numVente")) {
                numVente = obj.getString("numVente");
            }
            // The list is only created after all header fields are parsed. Any failure is
            // rethrown below, so no partially read order is returned.
            JSONArray detailArr = obj.getJSONArray("detail");
            detail = new ArrayList<>();
            // Each element must be a JSON object; getJSONObject throws otherwise, and the whole
            // order fails.
            for(int i =0 ;i<detailArr.length();i++){
                detail.add(new CommandeDetail(detailArr.getJSONObject(i)));
            }

        } catch (JSONException e) {
            // Both failure kinds become the same unchecked exception, so a caller that reads many
            // orders must catch IllegalArgumentException to skip a bad one.
            throw new IllegalArgumentException(e);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
