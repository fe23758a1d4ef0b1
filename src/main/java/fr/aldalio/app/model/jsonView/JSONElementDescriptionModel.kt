/*
 * Builds the description view for a JSON element. It reads text, color and bold from the element's
 * content object and hands them, together with the action passed in from the enclosing element, to
 * a JSONElementDescriptionView, which is initialised before being returned.
 */
package fr.aldalio.app.model.jsonView

import android.app.Activity
import fr.aldalio.app.helper.JSONHelper
import fr.aldalio.app.helper.Log
import fr.aldalio.app.helper.TraceHelper
import fr.aldalio.app.view.jsonView.JSONElementDescriptionView
import fr.aldalio.app.view.jsonView.JSONElementView
import org.json.JSONException
import org.json.JSONObject

class JSONElementDescriptionModel(val json: JSONObject, val actionFromSuperType: JSONAction) : JSONElementModel() {
    @Throws(JSONException::class)
    override fun createView(context: Activity): JSONElementView {
        Log.v(TAG, TraceHelper.getMethodName())

        // getJSONObject throws JSONException when the element has no content object, and
        // createView passes it on to its caller.
        val content = json.getJSONObject("content")

        //Get text
        val text = JSONHelper.getString(
                content,
                "text")

        //Get color
        val color = JSONHelper.getString(
                content,
                "color")

        val bold = JSONHelper.getBoolean(
                content,
                "bold")

        val jsonElementDescriptionView = JSONElementDescriptionView(context, actionFromSuperType, text, bold, color)

        jsonElementDescriptionView.initView()

        return jsonElementDescriptionView
    }

    companion object {

        private const val TAG = "ElementDescriptionModel"
    }
}
