/*
 * Builds a title view from one JSON element. createView reads the "content" object and takes its
 * text, color and bold values through JSONHelper. It hands these values and the action given at
 * construction to a JSONElementTitleView, and initialises that view before returning it.
 */
package fr.aldalio.app.model.jsonView

import android.app.Activity
import fr.aldalio.app.helper.JSONHelper
import fr.aldalio.app.helper.Log
import fr.aldalio.app.helper.TraceHelper
import fr.aldalio.app.view.jsonView.JSONElementTitleView
import fr.aldalio.app.view.jsonView.JSONElementView
import org.json.JSONException
import org.json.JSONObject

/**
 * Classe du modele pour une vue title
 */
class JSONElementTitleModel(json: JSONObject, actionFromSuperType: JSONAction) : JSONElementModel() {

    //Donnees a afficher
    val json = json
    //Action de la vue parent
    val actionFromSuperType = actionFromSuperType

    @Throws(JSONException::class)
    public override fun createView(context: Activity): JSONElementView {
        Log.v(TAG, TraceHelper.getMethodName())
        // Throws JSONException when "content" is missing or is not an object, and the exception
        // goes up to the caller.
        val json_content = json.getJSONObject(JSONElementModelConstants.ELEMENT_CONTENT)
        val title = JSONHelper.getString(json_content, JSONElementTitleModelConstants.ELEMENT_TITLE_TEXT)
        val color = JSONHelper.getString(json_content, JSONElementTitleModelConstants.ELEMENT_TITLE_COLOR)
        val isBold: Boolean = JSONHelper.getBoolean(json_content, JSONElementTitleModelConstants.ELEMENT_TITLE_BOLD)
        // The constructor takes the title, then the bold flag, then the color, which is not the
        // order in which they are read above.
        val view = JSONElementTitleView(context, actionFromSuperType, title, isBold, color)
        view.initView()
        return view
    }

    companion object {
        private const val TAG = "ElementTitleModel"
    }
}
