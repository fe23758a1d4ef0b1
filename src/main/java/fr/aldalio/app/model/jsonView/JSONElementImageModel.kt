/*
 * Builds an image view from one JSON element. createView reads the element's "content" object and
 * takes its "url" string through JSONHelper. It passes that string and the action given at
 * construction to a JSONElementImageView, then initialises the view.
 */
package fr.aldalio.app.model.jsonView

import android.app.Activity
import fr.aldalio.app.helper.JSONHelper
import fr.aldalio.app.helper.Log
import fr.aldalio.app.helper.TraceHelper
import fr.aldalio.app.view.jsonView.JSONElementImageView
import fr.aldalio.app.view.jsonView.JSONElementView
import org.json.JSONException
import org.json.JSONObject

/**
 * Classe du modele pour une vue image
 */
class JSONElementImageModel(json: JSONObject, actionFromSuperType: JSONAction) : JSONElementModel() {

    //Donnees a afficher
    val json = json
    //Action de la vue parent
    private val actionFromSuperType = actionFromSuperType

    @Throws(JSONException::class)
    public override fun createView(context: Activity): JSONElementView {
        Log.v(TAG, TraceHelper.getMethodName())
        // getJSONObject throws JSONException when "content" is missing or is not an object, and
        // createView passes it on to its caller.
        val json_content = json.getJSONObject(JSONElementModelConstants.ELEMENT_CONTENT)
        val image_url = JSONHelper.getString(json_content, JSONElementImageModelConstants.ELEMENT_IMAGE_URL)
        val view = JSONElementImageView(context, actionFromSuperType, image_url)
        // The view is initialised here, so the caller gets a view that is ready to use.
        view.initView()
        return view
    }

    companion object {
        private const val TAG = "ElementImageModel"
    }
}
