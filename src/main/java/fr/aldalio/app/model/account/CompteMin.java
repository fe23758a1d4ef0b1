/*
 * Holds a small account summary with name, first name, card and QR strings, built either from
 * explicit values or from a JSON object.
 */
package fr.aldalio.app.model.account;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CompteMin implements Serializable {
	public String nom;
	public String prenom;
	public String carte;
	public String qr;

	public CompteMin() {}

	public CompteMin(String nom, String prenom, String carte, String QR) {
		this.nom = nom;
		this.prenom = prenom;
		this.carte = carte;
		this.qr = QR;
	}

	public CompteMin(JSONObject jsonObj) {
		// A missing key leaves its field null; a JSONException is only printed, and any fields not
		// yet read stay null.
		try {
			if (jsonObj.has("nom")) this.nom = jsonObj.getString("nom");
			if (jsonObj.has("prenom")) this.prenom = jsonObj.getString("prenom");
			if (jsonObj.has("carte")) this.carte = jsonObj.getString("carte");
			if (jsonObj.has("qr")) this.qr = jsonObj.getString("qr");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
