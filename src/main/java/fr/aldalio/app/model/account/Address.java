/*
 * Models a postal address of the customer's account. It is built field by field for a form, or
 * from a server JSON object, and written back with toJSONObject. The JSON constructor turns the
 * "alias" text into an AddressAlias: a known French label gives the matching predefined alias with
 * its icon, and any other text becomes a free title with no identifier. toString produces
 * JSON-like text with short keys such as adr1, cp and ste. Two formatting methods build the
 * three-line text shown for delivery and invoice in the basket.
 */
package fr.aldalio.app.model.account;

import android.content.Context;

import fr.aldalio.app.helper.JSONHelper;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.json.JSONAddress;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Address implements Serializable {


	private static final long serialVersionUID = -7643431977890473347L;
	
	/**
	 * Identifiant pour l'adresse
	 */
	private int id = -1;
	
	/**
	 * Label and icon of the address; toJSONObject and toString both call getTitle on it.
	 */
	private AddressAlias alias;

	/***
	 * Le nom
	 */
	private String nom;
	/***
	 * Le prénom
	 */
	private String prenom;
	/**
	 * La raison sociale
	 */
	private String societe;
	/**
	 * Le téléphone
	 */
	private String telephone;
	/**
	 * l'adresse postale
	 */
	private String adressePostale;
    /**
     * complement adresse postale
     */
    private String complementAdresse;
	/**
	 * Une note que l'on souhaites laisser au livreur
	 */
	private String noteDeLivraison;
	/**
	 * Le Pays
	 */
	private String pays;
	/**
	 * Le code postale
	 */
	private String codePostal;
	/**
	 * La ville
	 */
	private String ville;

    /**
     * Whether this is the default delivery address. It is a boxed Boolean, left null by the
     * field-by-field constructors and set only from the "livraison" JSON key or the setter.
     */
    private Boolean livraisonIsDefault;
    /**
     * Whether this is the default invoice address, read from the "facturation" JSON key; null
     * otherwise until set.
     */
    private Boolean invoiceIsDefault;

	/**
	 * Empty address for a new entry: id -1, the "Chez moi" alias, country France, every other
	 * field null.
	 */
	public Address() {
		this.alias = new AddressAlias(AddressAlias.Identifiant.chezMoi);
		this.pays = "France";
	}

	/**
	 * Leaves societe, complementAdresse, noteDeLivraison and both default flags null.
	 */
	public Address(final AddressAlias alias, final int id,
                   final String nom, final String prenom,
                   final String telephone, final String adressePostale, final String pays,
                   final String codePostal, final String ville) {
		this.alias = alias;
		this.id = id;
		this.nom = nom;
		this.prenom = prenom;
		this.telephone = telephone;
		this.adressePostale = adressePostale;
		this.pays = pays;
		this.codePostal = codePostal;
		this.ville = ville;

	}

	/**
	 * Same as the short constructor, plus company, address complement and delivery note; only the
	 * two default flags stay null.
	 */
	public Address(final AddressAlias alias, final int id,
                   final String nom, final String prenom,
                   final String societe, final String telephone, final String adressePostale,
                   final String complementAdresse,
                   final String noteDeLivraison, final String pays, final String codePostal, final String ville) {

        this.alias = alias;
		this.id = id;
		this.nom = nom;
		this.prenom = prenom;
        this.societe = societe;
        this.telephone = telephone;
		this.adressePostale = adressePostale;
        this.noteDeLivraison = noteDeLivraison;
        this.pays = pays;
        this.codePostal = codePostal;
        this.ville = ville;
        this.complementAdresse = complementAdresse;
	}
	
	/**
	 * Works in two steps: the alias text is mapped to an index from 0 to 8, then that index is
	 * mapped to an Identifiant. A JSONException is printed, and every field not yet read keeps its
	 * default.
	 */
	public Address(JSONObject jsonObject){
		try {
			int aliasValue = -1;
			
			String aliasAsString = JSONHelper.getString(jsonObject, "alias");
			
			// Labels must match the Identifiant display names exactly, accents and case included.
			// The custom label "Choisissez votre libellé" is not listed, so it falls through like
			// any unknown text and leaves aliasValue at -1.
			switch (aliasAsString) {
			case "Chez moi":
				aliasValue = 0;
				break;
			case "Au bureau":
				aliasValue = 1;
				break;
			case "Livraison":
				aliasValue = 2;
				break;
			case "Facturation":
				aliasValue = 3;
				break;
			case "Quartier Général":
				aliasValue = 4;
				break;
			case "Centre d'entraînement":
				aliasValue = 5;
				break;
			case "Planque":
				aliasValue = 6;
				break;
			case "Centre de commandement":
				aliasValue = 7;
				break;
			case "Base secrète":
				aliasValue = 8;
				break;
			default:
				break;
			}
			
			AddressAlias.Identifiant identifiant = null;
			switch (aliasValue) {
			case 0:
				identifiant = AddressAlias.Identifiant.chezMoi;
				break;
			case 1:
				identifiant = AddressAlias.Identifiant.auBureau;
				break;
			case 2:
				identifiant = AddressAlias.Identifiant.livraison;
				break;
			case 3:
				identifiant = AddressAlias.Identifiant.facturation;
				break;
			case 4:
				identifiant = AddressAlias.Identifiant.quartierGeneral;
				break;
			case 5:
				identifiant = AddressAlias.Identifiant.centreDentrainement;
				break;
			case 6:
				identifiant = AddressAlias.Identifiant.planque;
				break;
			case 7:
				identifiant = AddressAlias.Identifiant.centreDeCommandement;
				break;
			case 8:
				identifiant = AddressAlias.Identifiant.baseSecrete;
				break;
			default:
				break;
			}
			// Example: "Planque" gives index 6, the planque alias and the image name icn_planque.
			// "Maison de campagne" gives -1, an alias with a null identifier, an empty image name
			// and that text as its title.
			if(identifiant!=null) {
				this.alias = new AddressAlias(identifiant);
			} else {
				AddressAlias addressAlias = new AddressAlias(null);
				addressAlias.setTitle(aliasAsString);
				this.alias = addressAlias;
			}
			
			// Fields are read only after the alias. Several JSON keys differ from the field names:
			// phone, ste, cp, adr1 for the postal address, adr2 for the complement, adr3 for the
			// delivery note.
			this.id = JSONHelper.getInt(jsonObject, "id");
			this.nom = JSONHelper.getString(jsonObject, "nom");
			this.prenom = JSONHelper.getString(jsonObject, "prenom");
			this.telephone = JSONHelper.getString(jsonObject, "phone");
			this.adressePostale = JSONHelper.getString(jsonObject, "adr1");
			this.societe = JSONHelper.getString(jsonObject, "ste");
			this.complementAdresse = JSONHelper.getString(jsonObject, "adr2");
			this.noteDeLivraison = JSONHelper.getString(jsonObject, "adr3");
			this.pays = JSONHelper.getString(jsonObject, "pays");
			this.codePostal = JSONHelper.getString(jsonObject, "cp");
			this.ville = JSONHelper.getString(jsonObject, "ville");
            this.livraisonIsDefault = JSONHelper.getBoolean(jsonObject, "livraison");
            this.invoiceIsDefault = JSONHelper.getBoolean(jsonObject, "facturation");
            
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * With org.json, putting a null value removes the key, so null fields such as an unset default
	 * flag are absent from the result. A JSONException is logged and the object built so far is
	 * returned. alias must not be null here, since its title is read.
	 */
	public JSONObject toJSONObject(){
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put(JSONAddress.id, this.id);
			jsonObject.put(JSONAddress.alias, this.alias.getTitle());
			jsonObject.put(JSONAddress.nom, this.nom);
			jsonObject.put(JSONAddress.prenom, this.prenom);
			jsonObject.put(JSONAddress.ste, this.societe);
			jsonObject.put(JSONAddress.phone, this.telephone);
			jsonObject.put(JSONAddress.adr1, this.adressePostale);
			jsonObject.put(JSONAddress.adr2, this.complementAdresse);
			jsonObject.put(JSONAddress.adr3, this.noteDeLivraison);
			jsonObject.put(JSONAddress.cp, this.codePostal);
			jsonObject.put(JSONAddress.ville, this.ville);
			jsonObject.put(JSONAddress.pays, this.pays);
            jsonObject.put(JSONAddress.deliveryIsDefault, livraisonIsDefault);
            jsonObject.put(JSONAddress.invoiceIsDefault, invoiceIsDefault);
		} catch (JSONException e) {
			Log.e("Address", e.getLocalizedMessage());
		}
		return jsonObject;
	}

	public static ArrayList<Address> generateAdresse(Context context) {
		return new ArrayList<>();
	}

    @Override
    public String toString() {
        // Values are concatenated unescaped. Strings are wrapped in quotes, so a null field
        // appears as "null" inside quotes, while id and the two flags appear bare (the flags as
        // true, false or null).
        return "{" +
                "\"id\":" + id +
                ",\"alias\":\"" + alias.getTitle() + "\"" +
                ",\"nom\":\"" + nom + "\"" +
                ",\"prenom\":\"" + prenom + "\"" +
                ",\"ste\":\"" + societe + "\"" +
                ",\"phone\":\"" + telephone + "\"" +
                ",\"adr3\":\"" + noteDeLivraison + "\"" +
                ",\"adr2\":\"" + complementAdresse + "\"" +
                ",\"adr1\":\"" + adressePostale + "\"" +
                ",\"pays\":\"" + pays + "\"" +
                ",\"cp\":\"" + codePostal + "\"" +
                ",\"ville\":\"" + ville + "\"" +
                ",\"livraisonIsDefault\":" + livraisonIsDefault +
                ",\"invoiceIsDefault\":" + invoiceIsDefault +
                '}';
    }

    public String toStringForBasketDisplayOnDelivery() {
        // Delivery layout: first name then last name on line one, postal address on line two,
        // postal code and city on line three; a null part is written as null.
        return   getPrenom() + " " + getNom() + "\n"
                + getAdressePostale() + "\n"
                + getCodePostal() + " " + getVille();
    }

    public String toStringForBasketDisplayOnInvoice() {
        // Invoice layout: same three lines as the delivery layout but with the last name before
        // the first name. String.format writes any null field as null.
        return   String.format("%s %s\n%s\n%s %s",
                getNom(), getPrenom(),
                getAdressePostale(),
                getCodePostal(), getVille());
    }

    public Boolean getInvoiceIsDefault() {
        return invoiceIsDefault;
    }

    public void setInvoiceIsDefault(final Boolean invoiceIsDefault) {
        this.invoiceIsDefault = invoiceIsDefault;
    }

    public Boolean getLivraisonIsDefault() {
        return livraisonIsDefault;
    }

    public void setLivraisonIsDefault(final Boolean livraisonIsDefault) {
        this.livraisonIsDefault = livraisonIsDefault;
    }

    public int getId() {
		return id;
	}
	
	public void setId(final int id) {
		this.id = id;
	}
	
	public AddressAlias getAlias() {
		return alias;
	}

    public String getComplementAdresse() {
        return complementAdresse;
    }
    
    public void setComplementAdresse(final String complementAdresse) {
        this.complementAdresse = complementAdresse;
    }
	
	public void setAlias(final AddressAlias alias) {
		this.alias = alias;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(final String nom) {
		this.nom = nom;
	}

	public String getPrenom() {
		return prenom;
	}

	public void setPrenom(final String prenom) {
		this.prenom = prenom;
	}

	public String getSociete() {
		return societe;
	}

	public void setSociete(final String societe) {
		this.societe = societe;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(final String telephone) {
		this.telephone = telephone;
	}

	public String getAdressePostale() {
		return adressePostale;
	}

    public void setAdressePostale(final String adressePostale) {
        this.adressePostale = adressePostale;
    }

	public String getNoteDeLivraison() {
		return noteDeLivraison;
	}

	public void setNoteDeLivraison(final String noteDeLivraison) {
		this.noteDeLivraison = noteDeLivraison;
	}

	public String getPays() {
		return pays;
	}

	public void setPays(final String pays) {
		this.pays = pays;
	}

	public String getCodePostal() {
		return codePostal;
	}

	public void setCodePostal(final String codePostal) {
		this.codePostal = codePostal;
	}

	public String getVille() {
		return ville;
	}

	public void setVille(final String ville) {
		this.ville = ville;
	}
}
