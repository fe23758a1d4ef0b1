/*
 * Fetches a JSON description of a program detail page from the stored URL, then opens
 * ProgramFidDetailActivity with the parsed values. loadJson starts an asynchronous download. When
 * the download finishes, the listener hands the result to manageJson. manageJson reads the title,
 * the top image and the scroll images, and passes them as Intent extras under the ProgramFidExtras
 * keys. Any exception during parsing ends in a loading-failed toast instead of opening the screen.
 */
package fr.aldalio.app.model.information

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import fr.aldalio.app.R
import fr.aldalio.app.controller.informations.ProgramFidDetailActivity
import fr.aldalio.app.helper.JSONHelper
import fr.aldalio.app.helper.JSONLoadTask
import fr.aldalio.app.helper.Log
import fr.aldalio.app.helper.AldalioHelperKT
import fr.aldalio.app.helper.TraceHelperKT
import java.util.ArrayList
import org.json.JSONException
import org.json.JSONObject

class ProgramFidDetail(val icon: Int, val title: CharSequence, val text: String, url: String) {

    private val url = url
    private val localClassName = "ProgramFidDetail"

    fun loadJson(context: Context) {

        val listener: JSONLoadTask.ITaskListener<JSONObject> = object : JSONLoadTask.ITaskListener<JSONObject> {
            override fun onPreExecute() {}
            override fun onCancelled() {}
            override fun onError(e: Exception) {}
            // Runs once the download completes. A missing top_image or scroll_images object makes
            // getJSONObject throw; that exception is caught here and reported as a toast.
            override fun onPostExecute(result: JSONObject?) {
                Log.v(localClassName, TraceHelperKT.getMethodName())
                try {
                    manageJson(context, result)
                } catch (e: Exception) {
                    e.printStackTrace()
                    AldalioHelperKT.showToast(context.getString(R.string.loading_failed), context)
                }
            }
        }

        // THREAD_POOL_EXECUTOR lets this download run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        JSONLoadTask(listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)
    }

    @Throws(JSONException::class)
    private fun manageJson(context:Context, result: JSONObject?) {
        Log.v(localClassName, TraceHelperKT.getMethodName())
        val viewTitle = JSONHelper.getString(result, ProgramFidDetailJSON.VIEW_TITLE)
        // With a null result, topImage and scrollImages are null and the lookups below receive
        // null. With a non-null result, a missing key throws JSONException.
        val topImage = result?.getJSONObject(ProgramFidDetailJSON.TOP_IMAGE)
        val topImageUrl = JSONHelper.getString(topImage, ProgramFidDetailJSON.TOP_IMAGE_URL)
        val topImageBackgroundColor = JSONHelper.getString(topImage, ProgramFidDetailJSON.TOP_IMAGE_BACKGROUND_COLOR)
        val topImageRatio = JSONHelper.getDouble(result, ProgramFidDetailJSON.TOP_IMAGE_RATIO)

        val scrollImages = result?.getJSONObject(ProgramFidDetailJSON.SCROLL_IMAGES)
        val listImages = JSONHelper.getStringList(scrollImages?.getJSONArray(ProgramFidDetailJSON.SCROLL_IMAGES_URLS))

        val scrollImagesBackgroundColor = JSONHelper.getString(scrollImages, ProgramFidDetailJSON.SCROLL_IMAGES_BACKGROUND_COLOR)

        val intent = Intent(context, ProgramFidDetailActivity::class.java)
        Log.v(localClassName, viewTitle)

        intent.putExtra(ProgramFidExtras.EXTRA_VIEW_TITLE, viewTitle)
        intent.putExtra(ProgramFidExtras.EXTRA_TOP_IMAGE_URL, topImageUrl)
        intent.putExtra(ProgramFidExtras.EXTRA_TOP_IMAGE_BACKGROUND_COLOR, topImageBackgroundColor)
        intent.putExtra(ProgramFidExtras.EXTRA_TOP_IMAGE_RATIO, topImageRatio)
        // The scroll image URLs are copied into an ArrayList, which is the list type this extra is
        // stored as.
        intent.putExtra(ProgramFidExtras.EXTRA_SCROLL_IMAGES_URLS, getArrayFromList(listImages))
        intent.putExtra(ProgramFidExtras.EXTRA_SCROLL_IMAGES_BACKGROUND_COLOR, scrollImagesBackgroundColor)

        context.startActivity(intent)
    }

    private fun getArrayFromList(list: List<String>): ArrayList<String> {
        Log.v(localClassName, TraceHelperKT.getMethodName())
        val result = ArrayList<String>()
        for (s in list) {
            result.add(s)
        }
        return result
    }

    fun urlGet(): String {
        return url
    }
}
