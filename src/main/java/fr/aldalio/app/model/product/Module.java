/*
 * The JSON is parsed in the constructor. A missing or wrong-typed field is caught and printed, so
 * the object keeps whatever was read before the failure.
 */
package fr.aldalio.app.model.product;

import fr.aldalio.app.model.accueil.Actualite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

/**
 * A home-screen module: a title and its news items, from {"title": str, "content": [Actualite]}.
 */
public class Module {

    public String title;
    public List<Actualite> content = new LinkedList<>();

    public Module(JSONObject jsonModule) {
        try {
            title = jsonModule.getString("title");
            JSONArray jsonContent = jsonModule.getJSONArray("content");
            for (int i = 0; i < jsonContent.length(); i++) {
                content.add(new Actualite(jsonContent.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // If item 3 fails, items 0 to 2 stay, and content is never null.
            e.printStackTrace();
        }
    }
}
