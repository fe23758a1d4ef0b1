package fr.aldalio.app.model.jsonView

import android.app.Activity
import fr.aldalio.app.helper.JSONHelper
import fr.aldalio.app.helper.Log
import fr.aldalio.app.helper.TraceHelper
import fr.aldalio.app.view.jsonView.JSONElementView
import org.json.JSONException
import org.json.JSONObject

/**
 * Classe abstraite mère pour chaque type d'objet du modèle
 * Chaque objet de cette catégorie aura son propre objet Model qui fera appel à une vue spécifique
 */
abstract class JSONElementModel  {
    //Gere la creation de la vue en fonction du type
    @Throws(JSONException::class)
    abstract fun createView(context: Activity): JSONElementView

    companion object {
        private const val TAG = "ElementModel"
        /**
         * Permet de construire un objet en fonction du type définit dans le JSON
         * @param json : Objet JSON d'un élément
         */
        @Throws(JSONException::class)
        fun buildElement(json : JSONObject): JSONElementModel? {
            Log.v(TAG, TraceHelper.getMethodName())
            // The action is optional: when it is missing or not an object, action_json stays null
            // and JSONAction is built from null.
            var action_json: JSONObject? = null
            try {
                action_json = json.getJSONObject(JSONElementModelConstants.ELEMENT_ACTION)
            } catch (ignored: JSONException) {
            }
            val action = JSONAction(action_json)
            val type_element_string: String? = JSONHelper.getString(json, JSONElementModelConstants.ELEMENT_TYPE)

            // Strings are matched exactly and case-sensitively. Any other type value gives null,
            // so callers must check the result before calling createView.
            return when (type_element_string) {
                JSONElementModelConstants.ELEMENT_TYPE_TITLE -> JSONElementTitleModel(json, action)
                JSONElementModelConstants.ELEMENT_TYPE_DESCRIPTION -> JSONElementDescriptionModel(json, action)
                JSONElementModelConstants.ELEMENT_TYPE_IMAGE -> JSONElementImageModel(json, action)
                else -> {
                    // TODO A FAIRE
                    // Gestion exception type
                    null
                }
            }
        }
    }
}
