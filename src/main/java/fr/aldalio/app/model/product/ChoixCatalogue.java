package fr.aldalio.app.model.product;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalogue menu entry is either a leaf with a target and optional filters, or a branch with
 * sub-choices. The unused side stays null.
 */
public class ChoixCatalogue implements Serializable {

	private static final long serialVersionUID = -9056447134859237318L;

	// attributs principaux
	private String choix;
	private HashMap<String, String> target;
	private List<ChoixCatalogue> subChoices;
	private ArrayList<String> filtres;

	/**
	 * Builds the whole menu tree recursively. Any JSONException is printed and rethrown as an
	 * IllegalArgumentException, so no partly filled node is returned.
	 */
	public ChoixCatalogue(JSONObject jsonLinkChoix) {
		JSONObject subChoixJson = null;
		JSONArray filtresJson = null;
		try {
			// A missing "choix" throws at once, so this node is never built.
			this.choix = jsonLinkChoix.getString("choix");

			if (jsonLinkChoix.has("target")) {
                /*
                 * rajout des couples clé-valeur du champs target dans le cas où il est défini
                 */
				target = new HashMap<String, String>();
				JSONObject jsonTarget = jsonLinkChoix.getJSONObject("target");
				for (Iterator<String> it = jsonTarget.keys(); it.hasNext(); ) {
					String key = it.next();
					target.put(key, jsonTarget.getString(key));
				}
                /*
                 * rajout d'une liste de filtres dans le cas où le champs filtres est défini (peut être null)
                 */
				if (!jsonLinkChoix.isNull("filtres")) {
					filtresJson = jsonLinkChoix.getJSONArray("filtres");
					filtres = new ArrayList<String>();
					for (int i = 0; i < filtresJson.length(); i++) {
						filtres.add(filtresJson.getString(i));
					}
				}
			} else {
                /* cas où le champs target est absent, le lien est composé d'un sous-menu "menu" et d'une liste "menus" de sous-sous-liens
                 */
				subChoices = new LinkedList<>();
				JSONArray subChoicesList = jsonLinkChoix.getJSONObject("menu").getJSONArray("menus");
				for (int i = 0; i < subChoicesList.length(); i++) {
					subChoixJson = subChoicesList.getJSONObject(i);
					// A child that fails to parse throws, so it is left out rather than added
					// partly filled; its siblings are kept.
					try {
						subChoices.add(new ChoixCatalogue(subChoixJson));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}

	public String getChoix() {
		return choix;
	}

	public HashMap<String, String> getTarget() {
		return target;
	}

	public void setTarget(HashMap<String, String> target) {
		this.target = target;
	}

	public List<ChoixCatalogue> getSubChoices() {
		return subChoices;
	}

	public ArrayList<String> getFiltres() {
		return filtres;
	}
}
