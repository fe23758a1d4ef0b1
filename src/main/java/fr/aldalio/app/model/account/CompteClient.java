/*
 * Builds one customer account from a profile JSON object plus JSON arrays of vouchers, purchases,
 * reservations, orders and DLC entries, then exposes it through getters and setters. The
 * constructor reads everything in one pass inside a single try block, so the first missing key or
 * bad date stops reading there and leaves every later field at its initial value. Reduced mode
 * skips the loyalty-card fields. The address helpers pick a default address and fall back to the
 * first one, and the voucher helpers filter the voucher list read from the JSON.
 */
package fr.aldalio.app.model.account;

import fr.aldalio.app.helper.Log;
import fr.aldalio.app.model.Magasin;
import fr.aldalio.app.model.product.DLC;
import fr.aldalio.app.model.product.Reservation;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompteClient implements Serializable {
	private static final long serialVersionUID = 6483169743715735011L;
	private boolean isReduced;
	private boolean isDemat;
	private List<String> newsletters;
	public JSONObject preferences;

	/**
	 * Set only when the profile has a "userTagId" key, so it stays null otherwise.
	 */
	public String userTagId;

	// Carte Megacarte
	private String megacarte;
	private String qrCode;
	private String statut;
	private String dateStatut;
	private int nbQualifiants;
	private int nextQualifiants;
	private String nextGoal;
	private String nextStatut;
	private String nextCondition;
	private String dateFinAcquisition;
	private int ptsFidelite;
	private String typeFidelite;
	private double jaugePointsAnnuel;
	private String textePointsAnnuel;
	private String nextBonusPointsAnnuel;
	private String proprietes;
	private String carte;
	private String pme;

	// Les adresses
	private ArrayList<Address> adresses;

	// PME Next
	private HashMap<String, Object> pmeNext;

	// Bons d'achats
	private List<BonAchat> bonsAchat = new LinkedList<BonAchat>();

	// Liste des DLC
	private List<DLC> dlcs = new LinkedList<DLC>();

	// Achat
	private List<AchatClient> achats = new ArrayList<AchatClient>();

	// Reservation
	private List<Reservation> reservations = new ArrayList<Reservation>();

	// Commandes
	private List<Commande> commandes = new ArrayList<Commande>();

	// Bloc Informations personnelles
	private String nom;
	private String prenom;
	private String email;
	private String emailStatus;
	private String phone;
	private Date dob;

	public CompteClient(JSONObject jsonMegacarte, JSONArray jsonBonAchat, JSONArray jsonAchat,
						JSONArray jsonReservation, JSONArray jsonCommande, List<Magasin> listMagasin, boolean isReduced, JSONArray jsonDLC) {
		// One "yyyy-MM-dd" format serves both the pme_next validity date and the birth date; a
		// string that does not match throws ParseException, which is caught at the end.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);

		this.isReduced = isReduced;

		// Recuperation informations JSON
		try {
			isDemat = jsonMegacarte.getBoolean("bons_achats_dematerialises");
			// A missing "newsletters" key throws and ends the read, while an empty string leaves
			// newsletters null rather than an empty list; "a,b" gives ["a", "b"] in a fixed-size
			// list that rejects add and remove.
			if (jsonMegacarte.getString("newsletters").length() > 0) {
				newsletters = Arrays.asList(jsonMegacarte.getString("newsletters").split(","));
			}

			// Preferences
			preferences = jsonMegacarte.getJSONObject("preferences");

			// Tag Id user
			if(jsonMegacarte.has("userTagId")){
				userTagId = jsonMegacarte.getString("userTagId");
			}

			// Numero de telephone
			phone = jsonMegacarte.getString("phone");
			// The literal text "null" becomes a real null; the name, first name, email and email
			// status fields below are handled the same way.
			if (phone.equals("null")) {
				phone = null;
			}

			// Informations megacarte, absentes en mode reduit
			if (!isReduced) {
				megacarte = jsonMegacarte.getString("megacarte");
				qrCode = jsonMegacarte.getString("QRCode");
				statut = jsonMegacarte.getString("statut");
				dateStatut = jsonMegacarte.getString("date_statut");
				nbQualifiants = jsonMegacarte.getInt("nb_qualifiants");
				nextQualifiants = jsonMegacarte.getInt("nextQualifiants");
				nextGoal = jsonMegacarte.getString("nextGoal");
				nextStatut = jsonMegacarte.getString("nextStatut");
				nextCondition = jsonMegacarte.getString("nextCondition");
				dateFinAcquisition = jsonMegacarte.getString("date_fin_acquisition");
				ptsFidelite = jsonMegacarte.getInt("points_fidelite");
				typeFidelite = jsonMegacarte.getString("type_fidelite");

				// Jauge points annuel
				jaugePointsAnnuel = jsonMegacarte.getDouble("jaugePointsAnnuel");
				textePointsAnnuel = jsonMegacarte.getString("textePointsAnnuel");
				nextBonusPointsAnnuel = jsonMegacarte.getString("nextBonusPointsAnnuel");

				proprietes = jsonMegacarte.getString("proprietes");
				carte = jsonMegacarte.getString("carte");
				pme = jsonMegacarte.getString("pme");
			}

			// Les adresses
			adresses = new ArrayList<Address>();
			JSONArray jsonAdresses = jsonMegacarte.getJSONArray("adresses");
			for (int i=0; i<jsonAdresses.length(); i++) {
				JSONObject jsonAdresse = jsonAdresses.getJSONObject(i);
				adresses.add(new Address(jsonAdresse));
			}

			// isNull is true both for an absent key and for a JSON null, so pmeNext is left null
			// in those cases; when set, it holds a Date under "date_validite" and Strings under
			// "solde" and "devise".
			if (! jsonMegacarte.isNull("pme_next")) {
				// PME Next
				JSONObject jsonPMENext = jsonMegacarte.getJSONObject("pme_next");
				pmeNext = new HashMap<String, Object>();
				pmeNext.put("date_validite", dateFormat.parse(jsonPMENext.getString("date_validite")));
				pmeNext.put("solde", jsonPMENext.getString("solde"));
				pmeNext.put("devise", jsonPMENext.getString("devise"));
			}

			// Bons d'achats
			bonsAchat = new LinkedList<BonAchat>();
			for (int i=0; i<jsonBonAchat.length(); i++) {
				bonsAchat.add(new BonAchat(jsonBonAchat.getJSONObject(i), listMagasin));
			}

			// DLC
			dlcs = new LinkedList<DLC>();
			for (int i=0; i<jsonDLC.length(); i++) {
				DLC dlc = new DLC(jsonDLC.getJSONObject(i));
				dlcs.add(dlc);
			}

			// Achats
			achats = new ArrayList<AchatClient>();
			for (int i=0; i<jsonAchat.length(); i++) {
				AchatClient achat = new AchatClient(jsonAchat.getJSONObject(i));
				achats.add(achat);
			}

			// Reservations
			reservations = new ArrayList<Reservation>();
			for (int i=0; i<jsonReservation.length(); i++) {
				Reservation reservation = new Reservation(jsonReservation.getJSONObject(i), listMagasin);
				reservations.add(reservation);
			}

			// Commandes
			commandes = new ArrayList<Commande>();
			for (int i=0; i<jsonCommande.length(); i++) {
				// Only IllegalArgumentException is caught per order; a JSONException from
				// getJSONObject still ends the whole read.
				try {
					Commande commande = new Commande(jsonCommande.getJSONObject(i));
					commandes.add(commande);
				} catch (IllegalArgumentException e) {
					// A malformed order is left out; the rest of the account is still read.
					e.printStackTrace();
				}
			}

			// Bloc informations personnelles
			nom = jsonMegacarte.getString("nom");
			if (nom.equals("null")) nom = null;
			prenom = jsonMegacarte.getString("prenom");
			if (prenom.equals("null")) prenom = null;
			email = jsonMegacarte.getString("email");
			if (email.equals("null")) email = null;

			emailStatus = jsonMegacarte.getString("emailStatus");
			if(emailStatus.equals("null")) emailStatus = null;

			// Both the string "null" and "0000-00-00" are taken to mean no birth date, so dob is
			// null for either.
			if (jsonMegacarte.getString("datenaissance").equals("null") || jsonMegacarte.getString("datenaissance").equals("0000-00-00")) {
				dob = null;
			} else {
				dob = dateFormat.parse(jsonMegacarte.getString("datenaissance"));
			}
		} catch (JSONException e) {
			// Both handlers only log and print the stack trace, so the constructor still returns
			// an object that may be only partly filled and callers get no failure signal.
			Log.d("JSONException : " , e + "");
			e.printStackTrace();
		} catch (ParseException e) {
			Log.d("JSONException : " , e + "");
			e.printStackTrace();

		}
	}

	// Retourne la liste des adresses
	public ArrayList<Address> getAdresses() {
		return this.adresses;
	}

	// Retourne l'adresses de livraison par defaut
	public Address adressesGetDefaultDelivery() {
		// Returns the first address in list order whose delivery-default flag is set; with three
		// addresses and none flagged it returns the one at index 0, and it returns null only when
		// the list is null or empty.
		if (adresses != null) {
			Iterator<Address> it = adresses.iterator();
			Address address;
			while (it.hasNext()) {
				address = it.next();
				if (address.getLivraisonIsDefault()) {
					return address;
				}
			}
		}

		// Si on n'a pas d'adresse par defaut, retourne la premiere de la liste.
		if ((adresses != null) && (adresses.size() > 0)) {
			return adresses.get(0);
		} else {
			return null;
		}
	}

	// Retourne l'adresses de facturation par defaut
	public Address adressesGetDefaultInvoice() {
		// Same search as for delivery, but on the invoice-default flag, with the same fallback to
		// the first address and null for a null or empty list.
		if (adresses != null) {
			Iterator<Address> it = adresses.iterator();
			Address address;
			while (it.hasNext()) {
				address = it.next();
				if (address.getInvoiceIsDefault()) {
					return address;
				}
			}
		}

		// Si on n'a pas d'adresse par defaut, retourne la premiere de la liste.
		if ((adresses != null) && (adresses.size() > 0)) {
			return adresses.get(0);
		} else {
			return null;
		}
	}

	// Retourne le numero de Megacarte
	public String getMegacarte() {
		return megacarte;
	}
	public void setMegacarte(String megacarte) {
		this.megacarte = megacarte;
	}

	// Retourne le QR Code de la Megacarte
	public String getQrCode() {
		return qrCode;
	}

	// Retourne le statut de la Megacarte
	public String getStatut() {
		return statut;
	}

	// Retourne la date du statut courant de la Megacarte
	public String getDateStatut() {
		return dateStatut;
	}

	// Retourne le nombre de qualifiants pour atteindre le prochain statut de la carte.
	public int getNbQualifiants() {
		return nbQualifiants;
	}

	// Retourne le nombre de qualifiant restant pour atteindre le prochain statut
	public int getNextQualifiants() {
		return nextQualifiants;
	}

	// Retourne le prochain statut de la Megacarte
	public String getNextGoal() {
		return nextGoal;
	}

	public String getNextStatut() {
		return nextStatut;
	}

	public String getNextCondition() {
		return nextCondition;
	}

	// Retourne la date d'expiration du statut courant de la Megacarte
	public String getDateFinAcquisition() {
		return dateFinAcquisition;
	}

	// Retourne le nombre de points fidelite
	public int getPtsFidelite() {
		return ptsFidelite;
	}

	public String getCarte() {
		return carte;
	}

	public void setCarte(String carte) {
		this.carte = carte;
	}

	public String getPme() {
		return pme;
	}

	public HashMap<String, Object> getPmeNext() {
		return this.pmeNext;
	}

	public List<BonAchat> getBonsAchat() {
		return bonsAchat;
	}

	// Bons non nuls dont le code est renseigne
	public List<BonAchat> getBonsAchatValid() {
		// Keeps a voucher only if it is non-null and its code is neither null nor the string
		// "null"; the result is a new list, so changing it leaves bonsAchat untouched.
		ArrayList<BonAchat> d = new ArrayList<BonAchat>();
		for (BonAchat b : bonsAchat) {
			if (b != null && b.getCode() != null && !b.getCode().equals("null")) {
				d.add(b);
			}
		}

		return d;
	}

	public boolean userHasValidBonsForBasket(){
		// True when at least one voucher passes the same filter as getBonsAchatValid.
		return !getBonsAchatValid().isEmpty();
	}

	public BonAchat getLatestValidBon(){
		BonAchat latest = null;

		// Scans in list order and keeps overwriting the result, so it returns the last voucher in
		// the list whose validity date is after the current time and that has no usage date. The
		// choice depends on list position, not on comparing dates. The result is null when no
		// voucher matches, and the current time is read again on each pass.
		for(int i = 0; i <bonsAchat.size(); i++){
			if(bonsAchat.get(i).getDateValidite().after(Calendar.getInstance(Locale.getDefault()).getTime())){
				if(bonsAchat.get(i).getDateUtilisation() == null){
					latest = bonsAchat.get(i);
				}
			}
		}

		return latest;
	}

	public List<AchatClient> getAchats() {
		return achats;
	}
	public void setAchats(List<AchatClient> achats) {
		this.achats = achats;
	}

	public List<Reservation> getReservations() {
		return reservations;
	}
	public void setReservations(List<Reservation> reservations) {
		this.reservations = reservations;
	}

	public List<Commande> getCommandes() {
		return commandes;
	}

	public void setCommandes(List<Commande> commandes) {
		this.commandes = commandes;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getPrenom() {
		return prenom;
	}

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

	public String getEmail() {
		return email;
	}

    public boolean isEmailNullOrEmpty(){
        // Null and "" both count as having no email, but a string of spaces does not.
        if(this.email == null){
            return true;
        }else{
            return this.email.isEmpty();
        }
    }

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Date getDob() {
		return dob;
	}

	public void setDob(Date dob) {
		this.dob = dob;
	}

	public boolean isReduced() {
		return isReduced;
	}

	public void setReduced(boolean isReduced) {
		this.isReduced = isReduced;
	}

	public boolean isDemat() {
		return isDemat;
	}

	public void setDemat(boolean isDemat) {
		this.isDemat = isDemat;
	}

	public List<String> getNewsletters() {
		return newsletters;
	}

	public double getJaugePointsAnnuel() {
		return jaugePointsAnnuel;
	}

	public String getTextePointsAnnuel() {
		return textePointsAnnuel;
	}

	public String getNextBonusPointsAnnuel() {
		return nextBonusPointsAnnuel;
	}

	public void setNewsletters(List<String> newsletters) {
		this.newsletters = newsletters;
	}

	public void setJaugePointsAnnuel(double jaugePointsAnnuel) {
		this.jaugePointsAnnuel = jaugePointsAnnuel;
	}

	public void setTextePointsAnnuel(String textePointsAnnuel) {
		this.textePointsAnnuel = textePointsAnnuel;
	}

	public void setNextBonusPointsAnnuel(String nextBonusPointsAnnuel) {
		this.nextBonusPointsAnnuel = nextBonusPointsAnnuel;
	}

	public List<DLC> getDlcs() {
		return dlcs;
	}

	public void setDlcs(List<DLC> dlcs) {
		this.dlcs = dlcs;
	}

	public String getEmailStatus() { return emailStatus; }

	public void setEmailStatus(String emailStatus) { this.emailStatus = emailStatus; }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Puts the scalar fields and the collections into one line, using each element's own
		// toString; the preferences, newsletters, DLC and annual-points fields are not included.
		builder.append("CompteClient [isReduced=" + isReduced
				+ ", isDemat=" + isDemat + ", megacarte=" + megacarte + ", qrCode=" + qrCode
				+ ", statut=" + statut + ", dateStatut=" + dateStatut + ", nbQualifiants=" + nbQualifiants
				+ ", nextQualifiants=" + nextQualifiants + ", nextGoal=" + nextGoal
				+ ", nextStatut=" + this.nextStatut + ", nextCondition=" + this.nextCondition + ", dateFinAcquisition=" + dateFinAcquisition
				+ ", ptsFidelite=" + ptsFidelite +", typeFidelite=" + typeFidelite
				+ ", proprietes=" + proprietes +", carte=" + carte +", pme=" + pme
				+ ", pmeNext=" + pmeNext
				+ ", bonsAchat=" + bonsAchat + ", achats=" + achats + ", reservations=" + reservations + ", commandes=" + commandes
				+ ", nom=" + nom + ", prenom=" + prenom+ ", email=" + email + ", phone=" + phone + ", dob=" + dob);

		// "adresses:" is appended straight after dob with no separator, and each address is
		// followed by a comma that setLength then removes from the last one, so two addresses give
		// "adresses:A,B".
		if (adresses != null && adresses.size() > 0) {
			builder.append("adresses:");
			for (Address addresse : adresses) {
				builder.append(addresse.toString() + ",");
			}
			builder.setLength(builder.length() - 1);
		}

		builder.append("]");
		return builder.toString();
	}
}
