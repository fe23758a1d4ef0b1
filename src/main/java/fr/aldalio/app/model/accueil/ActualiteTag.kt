/*
 * Reads four optional string fields from a JSON object into read-only properties.
 */
package fr.aldalio.app.model.accueil

import org.json.JSONObject

class ActualiteTag(json: JSONObject) {
    val itemID: String
    val itemName: String
    val creativeName: String
    val creativeSlot: String

    /**
     * A missing key gives an empty string instead of the JSONException that getString would throw.
     */
    init {
        itemID = if (json.has("itemID")) json.getString("itemID") else ""
        itemName = if (json.has("itemName")) json.getString("itemName") else ""
        creativeName = if (json.has("creativeName")) json.getString("creativeName") else ""
        creativeSlot = if (json.has("creativeSlot")) json.getString("creativeSlot") else ""
    }
}
