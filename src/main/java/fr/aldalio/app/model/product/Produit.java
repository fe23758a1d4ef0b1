/*
 * Builds a catalogue product from one JSON object. Platform and publisher ids are resolved against
 * two lookup arrays, and DLC links are copied into plain string maps. The constructor reads each
 * key only when present, so absent keys leave Java defaults. A JSONException or ParseException
 * stops the reading at that point and is only printed, which leaves every later field unset.
 * Equality and hash both rest on ref. Two nested enums map display labels to constants and back. A
 * private helper swaps dots for commas in some price texts when they are read.
 */
package fr.aldalio.app.model.product;

import fr.aldalio.app.helper.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Produit implements Serializable {

	private static final long serialVersionUID = -8809867806535800122L;

	// attribut non renseigné par le catalogue
	private String avisRedac;

	// attributs principaux
	private String ref;
	private String plateforme;
	private String titre;
	private String type;
	private String format;
	private String corresp;
	private String dateDeSortieTxt;
	private Date dateDeSortie;
	private double prixVente;
	private double prixSpecial;
	private boolean stockWeb;
	private boolean stockMag;
	private String prixSpecialType;
	private double prixReprise;
	private String prixRepriseLabel1;
	private String prixRepriseLabel2;
	private boolean bonus;
	private String bonusTitle;
	private String bonusDescr;
	private List<HashMap<String, String>> bonusElements;
	private String editeur;
	private String developpeur;
	private int neuf;
	private String msgAlerte;
	private String desc;
	private String jaquetteUrl;
	private List<String> imgUrls;
	private String age;
	private String ratingPegi;
	private String reseauLocal;
	private String reseauInternet;
	private String multijoueurs;
	private String nbJoueurs;
	private String accReco;
	private String accOblig;
    private String vpc;
    private String correspOrig;
	private Genre genre;
	private boolean reservation;
	private boolean stocks;
	/**
	 * Counts stores whose "availability" is "yes"; set only from the "magasins" array in the
	 * constructor.
	 */
	private int stocks_avail_num = 0;   //Nombre de magasins ou le produit est en Stock
	/**
	 * Counts stores whose "availability" is "limited"; these stores do not count toward
	 * stocks_avail_num or stockMag.
	 */
	private int stocks_limited_num = 0; //Nombre de magasins ou le stock est limité
	private int note;
	private String accompteResa;
	private String compatibilite;

	private int ptFidClassic;
	private int ptFidStar;
	private int ptFidPremium;

	// video et dlc
	private String codeVideo;
	/**
	 * Insertion-ordered, so callers see details in the order the JSON keys were iterated.
	 */
	private LinkedHashMap<String, String> details;
	private List<HashMap<String, String>> linksDLC;

	// links des videos
	private List<HashMap<String, String>> videos;

	/**
	 * Leaves every field at its default, with null lists and maps, for callers that fill the
	 * object through setters.
	 */
	public Produit() {
	}

	/**
	 * Returns at once if the product, publisher or platform array is null, leaving all fields at
	 * defaults, including null details and videos. A null jsonLinksDLC is allowed and only leaves
	 * linksDLC null.
	 */
	public Produit(JSONObject jsonProduit, JSONArray jsonEditeurs, JSONArray jsonPlateformes, JSONArray jsonLinksDLC) {
		if(jsonProduit == null || jsonEditeurs == null || jsonPlateformes == null) return;
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);

		Log.d("jsonLinksDLC :", jsonLinksDLC+"");
		try {
			if (jsonProduit.has("ref"))
				ref = jsonProduit.getString("ref");
			// Scans the whole platform array with no early exit, so when several entries share the
			// plfid the last one wins. No match leaves plateforme null. An entry lacking "plfid"
			// throws and aborts the rest of the parsing.
			if (jsonProduit.has("plfid")) {
				// on récupère la plateforme associée à partir du jsonPlateformes
				String plfId = jsonProduit.getString("plfid");
				JSONObject jsonPlf = null;
				for (int k = 0; k < jsonPlateformes.length(); k++) {
					jsonPlf = jsonPlateformes.getJSONObject(k);
					if (jsonPlf.getString("plfid").equals(plfId))
						plateforme = jsonPlf.getString("machine");
				}
			}

			if (jsonProduit.has("titre"))
				titre = jsonProduit.getString("titre");
			if (jsonProduit.has("format"))
				this.format = jsonProduit.getString("format");
            if (jsonProduit.has("corresp"))
                corresp = jsonProduit.getString("corresp");
			// A malformed date throws a ParseException caught at the end, so every field read
			// after this one keeps its default.
			if (jsonProduit.has("datesortie"))
				dateDeSortie = dateformat.parse(jsonProduit.getString("datesortie"));
			if (jsonProduit.has("datesortie_texte"))
				dateDeSortieTxt = jsonProduit.getString("datesortie_texte");
			if (jsonProduit.has("prix_vente"))
				prixVente = jsonProduit.getDouble("prix_vente");
			// isNull is also true for an absent key, so a missing or JSON-null "prix_special"
			// leaves 0.0.
			if (!jsonProduit.isNull("prix_special"))
				prixSpecial = jsonProduit.getDouble("prix_special");
			if (jsonProduit.has("webStock"))
				stockWeb = jsonProduit.getBoolean("webStock");
			if (jsonProduit.has("magStock"))
				stockMag = jsonProduit.getBoolean("magStock");
			// Runs after magStock is read, so a store marked "yes" can turn stockMag to true but
			// never back to false. For stores marked yes, limited and no, the result is
			// stocks_avail_num 1, stocks_limited_num 1 and stockMag true. A positive nbMagasins
			// needs a "magasins" array, or a JSONException ends the parsing.
			if (jsonProduit.has("nbMagasins")) {
				if(jsonProduit.getInt("nbMagasins")>0) {
					JSONArray array = jsonProduit.getJSONArray("magasins");

					for (int k = 0; k < array.length(); k++) {
						JSONObject item = array.getJSONObject(k);
						if (item.getString("availability").equals("yes")) {
							stockMag = true;
							stocks_avail_num++;
						}
						if (item.getString("availability").equals("limited")) {
							stocks_limited_num++;
						}
					}
				}
			} else
				stocks_avail_num = 0;
			if (jsonProduit.has("prix_special_type"))
				prixSpecialType = jsonProduit.getString("prix_special_type");
			if (jsonProduit.has("prix_reprise") && !jsonProduit.isNull("prix_reprise"))
				prixReprise = jsonProduit.getDouble("prix_reprise");
			if (jsonProduit.has("prix_reprise_label1") && !jsonProduit.isNull("prix_reprise_label1"))
				prixRepriseLabel1 = jsonProduit.getString("prix_reprise_label1");
			if (jsonProduit.has("prix_reprise_label2") && !jsonProduit.isNull("prix_reprise_label2"))
				prixRepriseLabel2 = jsonProduit.getString("prix_reprise_label2");

            if (jsonProduit.has("bonus")) {
                bonus = jsonProduit.getBoolean("bonus");
            }

            if (jsonProduit.has("bonus_title")) {
                bonusTitle = jsonProduit.getString("bonus_title");
            }

            if (jsonProduit.has("bonus_description")) {
                bonusDescr = jsonProduit.getString("bonus_description");
            }

            // Each element must carry both "title" and "imageURL". If either is missing, the
            // constructor throws, and the list keeps only the elements read so far.
            if (jsonProduit.has("bonus_elements") && !jsonProduit.isNull("bonus_elements")) {
                JSONArray array = jsonProduit.getJSONArray("bonus_elements");
                bonusElements = new ArrayList<HashMap<String, String>>();

                for (int k = 0; k < array.length(); k++) {
                    HashMap<String, String> bonusItem = new HashMap<String, String>();
                    bonusItem.put("title", array.getJSONObject(k).getString("title"));
                    bonusItem.put("imageURL", array.getJSONObject(k).getString("imageURL"));
                    bonusElements.add(bonusItem);
                }
            }

			// The same last-match-wins lookup as for the platform, keyed on "id"; no match leaves
			// editeur null.
			if (jsonProduit.has("editeur")) {
				// on récupère l'editeur associée à partir du jsonEditeurs
				String editeurId = jsonProduit.getString("editeur");
				JSONObject jsonEditeur = null;
				for (int k = 0; k < jsonEditeurs.length(); k++) {
					jsonEditeur = jsonEditeurs.getJSONObject(k);
					if (jsonEditeur.getString("id").equals(editeurId))
						editeur = jsonEditeur.getString("nom");
				}
			}
			if (jsonProduit.has("developpeur"))
				developpeur = jsonProduit.getString("developpeur");

			if (jsonProduit.has("neuf"))
				neuf = jsonProduit.getInt("neuf");
			if (jsonProduit.has("msg_alerte"))
				msgAlerte = jsonProduit.getString("msg_alerte");

			if (jsonProduit.has("description"))
				desc = jsonProduit.getString("description");
			if (jsonProduit.has("jaquette_url"))
				jaquetteUrl = jsonProduit.getString("jaquette_url");
			// The list is created before its items are read, so an empty array gives an empty
			// list, while an absent key leaves it null.
			if (jsonProduit.has("images_url")) {
				imgUrls = new ArrayList<String>();
				JSONArray jsonAry = jsonProduit.getJSONArray("images_url");
				for (int k = 0; k < jsonAry.length(); k++)
					imgUrls.add(jsonAry.getString(k));
			}
			if (jsonProduit.has("age"))
				age = jsonProduit.getString("age");
			if (jsonProduit.has("rating_pegi"))
				ratingPegi = jsonProduit.getString("rating_pegi");
			if (jsonProduit.has("reseau_local"))
				reseauLocal = jsonProduit.getString("reseau_local");
			if (jsonProduit.has("reseau_internet"))
				reseauInternet = jsonProduit.getString("reseau_internet");
			if (jsonProduit.has("multijoueurs"))
				multijoueurs = jsonProduit.getString("multijoueurs");
			if (jsonProduit.has("nb_joueurs"))
				nbJoueurs = jsonProduit.getString("nb_joueurs");
			if (jsonProduit.has("acc_reco"))
				accReco = jsonProduit.getString("acc_reco");
			if (jsonProduit.has("acc_oblig"))
				accOblig = jsonProduit.getString("acc_oblig");
            if (jsonProduit.has("vpc"))
                vpc = jsonProduit.getString("vpc");
            if (jsonProduit.has("corresp_orig"))
                correspOrig = jsonProduit.getString("corresp_orig");

			// toGenre gives null for any label not in its list, so an unknown genre leaves the
			// field null without an error.
			if (jsonProduit.has("genre"))
				genre = Genre.toGenre(jsonProduit.getString("genre"));
			if (jsonProduit.has("reservation"))
				reservation = jsonProduit.getBoolean("reservation");
			if (jsonProduit.has("stocks"))
				stocks = jsonProduit.getBoolean("stocks");
			if (jsonProduit.has("note"))
				note = jsonProduit.getInt("note");
			if (jsonProduit.has("acompte_resa"))
				accompteResa = jsonProduit.getString("acompte_resa");
			if (jsonProduit.has("compatibilite"))
				compatibilite = jsonProduit.getString("compatibilite");

			if (jsonProduit.has("ptfid_classic"))
				ptFidClassic = jsonProduit.getInt("ptfid_classic");
			if (jsonProduit.has("ptfid_star"))
				ptFidStar = jsonProduit.getInt("ptfid_star");
			if (jsonProduit.has("ptfid_premium"))
				ptFidPremium = jsonProduit.getInt("ptfid_premium");

			if (jsonProduit.has("code_video"))
				codeVideo = jsonProduit.getString("code_video");

			// Created before the check, so a product without details still gets an empty map
			// rather than null. The raw text is compared with "[]" so that an empty JSON array is
			// skipped and only an object is walked.
			details = new LinkedHashMap<String, String>();
			if (jsonProduit.has("details") && !jsonProduit.getString("details").equals("[]")) {
				JSONObject jsonDtls = jsonProduit.getJSONObject("details");
				for (Iterator<String> iter = jsonDtls.keys(); iter.hasNext(); ) {
					String key = iter.next();
					details.put(key, jsonDtls.getString(key));
				}
			}

			/* liste les différents identifiants DLC à partir du tableau jsonLinksDLC */
			if(jsonLinksDLC!=null) {
				linksDLC = new ArrayList<HashMap<String, String>>();

				for (int i = 0; i < jsonLinksDLC.length(); i++) {
					HashMap<String, String> dlc = new HashMap<String, String>();
					JSONObject jsonLinkDlc = jsonLinksDLC.getJSONObject(i);

					if (jsonLinkDlc.has("ref"))
						dlc.put("ref", jsonLinkDlc.getString("ref"));
					if (jsonLinkDlc.has("dlc"))
						dlc.put("dlc", jsonLinkDlc.getString("dlc"));
					if (jsonLinkDlc.has("titre"))
						dlc.put("titre", jsonLinkDlc.getString("titre"));
					if (jsonLinkDlc.has("datesortie_texte"))
						dlc.put("datesortie_texte", jsonLinkDlc.getString("datesortie_texte"));
					if (jsonLinkDlc.has("prix_vente"))
						dlc.put("prix_vente", jsonLinkDlc.getString("prix_vente"));

					linksDLC.add(dlc);
				}
			}
			// Set last, so it is an empty list only when parsing got this far; after an exception
			// it stays null.
			videos = new ArrayList<HashMap<String, String>>();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two products are equal when their refs are equal, whatever their other fields. This
	 * product's ref must be set before the call.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Produit) {
			return this.ref.equals(((Produit) o).ref);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return ref != null ? ref.hashCode() : 0;
	}

    /**
     * Replaces every dot with a comma, e.g. "12.99" becomes "12,99". Null passes through
     * unchanged.
     */
    private String round_tostring(String s){
        String update_price = s;
        if(update_price!=null) {
            try {
                update_price = ""+update_price.replace(".", ",");
            }catch (Exception e){
            }
        }
        return update_price;
    }

	/**
	 * Maps the catalogue's French genre labels to constants; toString gives back the same label
	 * for each constant.
	 */
	public static enum Genre {
		ACTIONAVENTURE, ACTIVITESRECREATIVES, AUTRES, COMBAT, COMPILATION,
		COURSE, DANSEMUSIQUE, FPS, GESTION, JEUDEROLE, LUDOEDUCATIF,
		MMO, PLATEFORME, REFLEXION, SPORT, STRATEGIE;

		/**
		 * Matching is exact, including case, spaces and accents, so "Action/aventure" without
		 * spaces yields null. A null argument throws a NullPointerException from the switch.
		 */
		public static Genre toGenre(String str) {
			Genre enumGenre = null;
			switch (str) {
				case "Action / aventure":
					enumGenre = ACTIONAVENTURE;
					break;
				case "Activités récréatives":
					enumGenre = ACTIVITESRECREATIVES;
					break;
				case "Autres":
					enumGenre = AUTRES;
					break;
				case "Combat":
					enumGenre = COMBAT;
					break;
				case "Compilation":
					enumGenre = COMPILATION;
					break;
				case "Course":
					enumGenre = COURSE;
					break;
				case "Danse / musique":
					enumGenre = DANSEMUSIQUE;
					break;
				case "FPS":
					enumGenre = FPS;
					break;
				case "Gestion":
					enumGenre = GESTION;
					break;
				case "Jeu de rôle":
					enumGenre = JEUDEROLE;
					break;
				case "Ludo-éducatif":
					enumGenre = LUDOEDUCATIF;
					break;
				case "MMO":
					enumGenre = MMO;
					break;
				case "Plate-forme":
					enumGenre = PLATEFORME;
					break;
				case "Réflexion":
					enumGenre = REFLEXION;
					break;
				case "Sport":
					enumGenre = SPORT;
					break;
				case "Stratégie":
					enumGenre = STRATEGIE;
					break;
			}
			return enumGenre;
		}

		@Override
		public String toString() {
			String str = "";
			switch (this) {
				case ACTIONAVENTURE:
					str = "Action / aventure";
					break;
				case ACTIVITESRECREATIVES:
					str = "Activités récréatives";
					break;
				case AUTRES:
					str = "Autres";
					break;
				case COMBAT:
					str = "Combat";
					break;
				case COMPILATION:
					str = "Compilation";
					break;
				case COURSE:
					str = "Course";
					break;
				case DANSEMUSIQUE:
					str = "Danse / musique";
					break;
				case FPS:
					str = "FPS";
					break;
				case GESTION:
					str = "Gestion";
					break;
				case JEUDEROLE:
					str = "Jeu de rôle";
					break;
				case LUDOEDUCATIF:
					str = "Ludo-éducatif";
					break;
				case MMO:
					str = "MMO";
					break;
				case PLATEFORME:
					str = "Plate-forme";
					break;
				case REFLEXION:
					str = "Réflexion";
					break;
				case SPORT:
					str = "Sport";
					break;
				case STRATEGIE:
					str = "Stratégie";
					break;
			}
			return str;
		}
	}

	/**
	 * Maps platform display labels to constants and back, in the same way as Genre.
	 */
	public static enum Console {
		PS4, PS3, XBOXONE, XBOX360, WII, WIIU, SWITCH, N3DS, DS, PSVITA, PSP, PS2,
		PC;

		/**
		 * Unknown labels give null. "3DS" maps to N3DS because an identifier cannot start with a
		 * digit. A null argument throws from the switch.
		 */
		public static Console toConsole(String str) {
			Console enumConsole = null;
			switch (str) {
				case "PS4":
					enumConsole = PS4;
					break;
				case "PS3":
					enumConsole = PS3;
					break;
				case "Xbox One":
					enumConsole = XBOXONE;
					break;
				case "Xbox 360":
					enumConsole = XBOX360;
					break;
				case "Wii":
					enumConsole = WII;
					break;
				case "Wii U":
					enumConsole = WIIU;
					break;
				case "Switch":
					enumConsole = SWITCH;
					break;
				case "3DS":
					enumConsole = N3DS;
					break;
				case "DS":
					enumConsole = DS;
					break;
				case "PS Vita":
					enumConsole = PSVITA;
					break;
				case "PSP":
					enumConsole = PSP;
					break;
				case "PS2":
					enumConsole = PS2;
					break;
				case "PC":
					enumConsole = PC;
					break;
			}
			return enumConsole;
		}

		@Override
		public String toString() {
			String str = "";
			switch (this) {
				case PS4:
					str = "PS4";
					break;
				case PS3:
					str = "PS3";
					break;
				case XBOXONE:
					str = "Xbox One";
					break;
				case XBOX360:
					str = "Xbox 360";
					break;
				case WII:
					str = "Wii";
					break;
				case WIIU:
					str = "Wii U";
					break;
				case SWITCH:
					str = "Switch";
					break;
				case N3DS:
					str = "3DS";
					break;
				case DS:
					str = "DS";
					break;
				case PSVITA:
					str = "PS Vita";
					break;
				case PSP:
					str = "PSP";
					break;
				case PS2:
					str = "PS2";
					break;
				case PC:
					str = "PC";
					break;
			}
			return str;
		}
	}

	public String getRef() {
		return ref;
	}

	public String getPlateforme() {
		return plateforme;
	}

	public String getTitre() {
		return titre;
	}

	public void setTitre(String titre) {
		this.titre = titre;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getDateDeSortieTxt() {
		return dateDeSortieTxt;
	}

	public Date getDateDeSortie() {
		return dateDeSortie;
	}

	public double getPrixVente() {
		return prixVente;
	}

	public double getPrixSpecial() {
		return prixSpecial;
	}

	/**
	 * Returns the stored text with dots turned into commas, so callers see a comma decimal
	 * separator.
	 */
	public String getPrixSpecialType() {
		return round_tostring(prixSpecialType);
	}

	/**
	 * Boxes the primitive field, so the result is never null; 0.0 when the key was absent or JSON
	 * null.
	 */
	public Double getPrixReprise() {
		return prixReprise;
	}

	public String getEditeur() {
		return editeur;
	}

	public int getNeuf() {
		return neuf;
	}

	public String getDesc() {
		return desc;
	}

	public String getJaquetteUrl() {
		return jaquetteUrl;
	}

	public List<String> getImgUrls() {
		return imgUrls;
	}

	public String getAge() {
		return age;
	}

	public String getRatingPegi() {
		return ratingPegi;
	}

	/**
	 * True only when "webStock" was present and true.
	 */
	public boolean getStockWeb() {
		return stockWeb;
	}

	/**
	 * Also true when any store in "magasins" reported availability "yes", even if "magStock" was
	 * false.
	 */
	public boolean getStockMag() {
		return stockMag;
	}

	public Genre getGenre() {
		return genre;
	}

	public int getNote() {
		return note;
	}

    /**
     * Returned with dots turned into commas, like getPrixSpecialType; null when the label was
     * absent or JSON null.
     */
    public String getPrixRepriseLabel1(){
        return round_tostring(prixRepriseLabel1);
    }

    public String getPrixRepriseLabel2(){
        return round_tostring(prixRepriseLabel2);
    }

	public boolean isReservation() {
		return reservation;
	}

	public int getPtFidClassic() {
		return ptFidClassic;
	}

	public int getPtFidStar() {
		return ptFidStar;
	}

	public int getPtFidPremium() {
		return ptFidPremium;
	}

	public String getCodeVideo() {
		return codeVideo;
	}

	public LinkedHashMap<String, String> getDetails() {
		return details;
	}

	/**
	 * Null when the constructor got a null jsonLinksDLC or failed before that step; otherwise one
	 * map per link.
	 */
	public List<HashMap<String, String>> getLinksDLC() {
		return linksDLC;
	}

	public void setLinksDLC(List<HashMap<String, String>> linksDLC) {
		this.linksDLC = linksDLC;
	}

	public List<HashMap<String, String>> getVideos() {
		return videos;
	}

	public void setVideos(List<HashMap<String, String>> videos) {
		this.videos = videos;
	}

	/**
	 * No code shown here sets this field, so it is null unless set elsewhere.
	 */
	public String getAvisRedac() {
		return avisRedac;
	}

	public int getStocks_avail_num() { return stocks_avail_num; }

	/**
	 * Lists most fields but leaves out avisRedac, stock flags and counts, bonus data, details and
	 * videos.
	 */
	@Override
	public String toString() {
		return "Produit [ref=" + ref + ", plateforme=" + plateforme
                + ", titre=" + titre + ", type=" + type + ", format=" + format + ", corresp=" + corresp
                + ", dateDeSortieTxt=" + dateDeSortieTxt + ", dateDeSortie="
                + dateDeSortie + ", prixVente=" + prixVente
                + ", prixSpecial=" + prixSpecial + ", prixSpecialType="
                + prixSpecialType + ", prixReprise=" + prixReprise
                + ", editeur=" + editeur + ", developpeur=" + developpeur + ", neuf=" + neuf
                + ", msgAlerte=" + msgAlerte + ", desc=" + desc + ", jaquetteUrl="
                + jaquetteUrl + ", imgUrls=" + imgUrls + ", age=" + age + ", ratingPegi="
                + ratingPegi + ", reseauLocal=" + reseauLocal + ", reseauInternet=" + reseauInternet
                + ", multijoueurs=" + multijoueurs + ", nbJoueurs=" + nbJoueurs + ", accReco=" + accReco
                + ", accOblig=" + accOblig + ", vpc=" + vpc + ", correspOrig=" + correspOrig
                + ", genre=" + genre + ", accompteResa=" + accompteResa
                + ", compatibilite=" + compatibilite + ", ptFidClassic=" + ptFidClassic
                + ", ptFidStar=" + ptFidStar + ", ptFidPremium=" + ptFidPremium + ", codeVideo="
                + codeVideo + ", linksDLC=" + linksDLC + "]";
	}

    public boolean isBonus() {
        return bonus;
    }

    public void setBonus(boolean bonus) {
        this.bonus = bonus;
    }

    public String getBonusTitle() {
        return bonusTitle;
    }

    public String getBonusDescr() {
        return bonusDescr;
    }

    /**
     * Null unless "bonus_elements" was present and not JSON null; each map holds "title" and
     * "imageURL".
     */
    public List<HashMap<String, String>> getBonusElements() {
        return bonusElements;
    }

	/**
	 * Taken straight from the "stocks" key, separate from stockWeb, stockMag and the store counts.
	 */
	public boolean isStocks() { return stocks; }

	/**
	 * Counts only stores marked "limited"; stays zero when "nbMagasins" is absent or not positive.
	 */
	public int getStocks_limited_num(){ return stocks_limited_num; }
}
