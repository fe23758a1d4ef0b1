/*
 * Builds one home-screen news item from a JSON object. The image URL, width and height are
 * required keys. The bonus flag, action and tag are read only when their keys are present.
 * isShowProductAction then tells whether the item's action opens a product.
 */
package fr.aldalio.app.model.accueil;

import fr.aldalio.app.model.jsonView.ActionHomeType;
import fr.aldalio.app.model.jsonView.JSONAction;

import org.json.JSONException;
import org.json.JSONObject;

public class Actualite {
	private String imgUrl;
	private double width;
	private double height;
	private boolean bonus = false;
    private JSONAction action = null;
	public ActualiteTag tag = null;

	public Actualite(JSONObject jsonActualite) {

		// A JSONException on any read is printed and swallowed. Fields read before the failing key
		// keep their values, and the rest stay at their defaults: null URL, zero sizes, false,
		// null action and null tag.
		try {
			this.imgUrl = jsonActualite.getString("imageURL");
			this.width = jsonActualite.getDouble("width");
			this.height = jsonActualite.getDouble("height");

			if(jsonActualite.has("bonus")) {
				this.bonus = jsonActualite.getBoolean("bonus");
			}

			if(jsonActualite.has("action")){
				this.action = new JSONAction(jsonActualite.getJSONObject("action"));
			}
			if(jsonActualite.has("tag")){
				this.tag = new ActualiteTag(jsonActualite.getJSONObject("tag"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public String getImgUrl() {
		return imgUrl;
	}

	public JSONAction getAction() { return action; }

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public boolean isBonus() {
		return bonus;
	}

	public void setBonus(boolean bonus) {
		this.bonus = bonus;
	}
    
    /**
     * False when the JSON had no action key, so callers need not null-check getAction first.
     */
    public boolean isShowProductAction(){
        if(action == null){
            return false;
        }
        return (action.typeGet() == ActionHomeType.SHOW_PRODUCT);
    }

}
