/*
 * Keeps locally cached catalogue and magasins JSON in step with the server. Each dataset's version
 * integer lives in the private "MY_PREFS" preferences, and the JSON itself lives in a local file.
 * On first opening, the version found in the local or bundled file is copied into preferences.
 * Later, a server version is compared with it, and when they differ the caller passes the server
 * JSON to the update method, which stores the new version and overwrites the file. The two paths
 * are parallel and use different keys. Small helpers for images, toasts and the soft keyboard sit
 * alongside.
 */
package fr.aldalio.app.helper

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast
import com.koushikdutta.ion.Ion
import fr.aldalio.app.MyConstants
import org.json.JSONException
import org.json.JSONObject

class AldalioHelperKT {

    companion object {

        /**
         * Reads choix_catalogue.json through LocalFileManagement, which falls back to the bundled
         * raw resource when no saved copy exists, then records its "version" in preferences. A
         * missing key or unparsable text is only logged, and the stored version stays unchanged.
         */
        fun catalogueLocalFirstOpeningToFillLocalVersion(context: Context) {
            val catalogueJSONFromLocalFile = LocalFileManagement.readFromFile("choix_catalogue.json", context)
            try {
                val resp_json = JSONObject(catalogueJSONFromLocalFile)
                val version = resp_json.getInt("version")
                catalogueLocalVersionUpdate(version, context)
            } catch (e: JSONException) {
                Log.v("CatalogueJSON", "Catalogue Local version failed")
                e.printStackTrace()
            }

        }

        /**
         * Returns true on any difference, not only a newer server value: a stored 3 against a
         * server 2 or 4 both give true. When nothing is stored, MyConstants.VERSION_DEFAULT_VALUE
         * is compared the same way.
         */
        fun catalogueNeedsToUpdate(versionFromServer: Int, context: Context): Boolean {
            val version = context.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE)
            val versionFromLocal = version.getInt("PREFS_CATALOGUE_VERSION", MyConstants.VERSION_DEFAULT_VALUE)
            Log.d("CatalogueJSON", "Catalogue version -> old : $versionFromLocal / new : $versionFromServer")
            return versionFromLocal != versionFromServer
        }

        /**
         * apply() writes to disk asynchronously, but the in-memory preferences hold the new value
         * at once, so a following catalogueNeedsToUpdate call reads it.
         */
        private fun catalogueLocalVersionUpdate(catalogueNewVersion: Int, context: Context) {
            val version = context.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE)
            val editor = version.edit()
            editor.putInt("PREFS_CATALOGUE_VERSION", catalogueNewVersion)
            editor.apply()
        }

        /**
         * The version is stored before the file is written. Write errors are only logged inside
         * LocalFileManagement, so they do not reach the caller.
         */
        @Throws(JSONException::class)
        fun catalogueUpdateLocalVersion(respJSON: JSONObject, context: Context) {
            val newVersion = JSONHelper.getInt(respJSON, "version")
            catalogueLocalVersionUpdate(newVersion, context)
            val catalogueToBeSaved = respJSON.toString()
            LocalFileManagement.writeToFile("choix_catalogue.json", catalogueToBeSaved, context)
        }

        /**
         * Same as the catalogue first-opening path, for magasins.json under
         * PREFS_MAGASINS_VERSION.
         */
        fun magasinsLocalFirstOpeningToFillLocalVersion(context: Context) {
            val magasinsJSONFromLocalFile = LocalFileManagement.readFromFile("magasins.json", context)
            try {
                val resp_json = JSONObject(magasinsJSONFromLocalFile)
                val version = resp_json.getInt("version")
                magasinsLocalVersionUpdate(version, context)
            } catch (e: JSONException) {
                Log.v("MagasinsJSON", "Magasins Local version failed")
                e.printStackTrace()
            }

        }

        /**
         * Same any-difference rule as catalogueNeedsToUpdate, on the magasins key.
         */
        fun magasinsNeedsToUpdate(versionFromServer: Int, context: Context): Boolean {
            val version = context.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE)
            val versionFromLocal = version.getInt("PREFS_MAGASINS_VERSION", MyConstants.VERSION_DEFAULT_VALUE)
            Log.d("MagasinsJSON", "Magasins version -> old : $versionFromLocal / new : $versionFromServer")
            return versionFromLocal != versionFromServer
        }

        private fun magasinsLocalVersionUpdate(magasinsNewVersion: Int, context: Context) {
            val version = context.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE)
            val editor = version.edit()
            editor.putInt("PREFS_MAGASINS_VERSION", magasinsNewVersion)
            editor.apply()
        }

        /**
         * Mirrors catalogueUpdateLocalVersion: the version key is set first, then magasins.json is
         * overwritten with the whole response text.
         */
        @Throws(JSONException::class)
        fun magasinsUpdateLocalVersion(respJSON: JSONObject, context: Context) {
            val newVersion = JSONHelper.getInt(respJSON, "version")
            magasinsLocalVersionUpdate(newVersion, context)
            val magasinsToBeSaved = respJSON.toString()
            LocalFileManagement.writeToFile("magasins.json", magasinsToBeSaved, context)
        }

        /**
         * Ion fetches the URL and sets the image on the view without blocking the caller.
         */
        fun loadImageIntoImageView(imageView: ImageView, url: String) {
            Ion.with(imageView).load(url)
        }

        fun hideKeyboard(activity: Activity) {
            val inputMethodManager = activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
            // Find the currently focused view, so we can grab the correct window token from it.
            var view = activity.currentFocus
            // If no view currently has focus, create a new one, just so we can grab a window token
            // from it.
            if (view == null) {
                view = View(activity)
            }
            // Flags 0 sets no hide conditions; when the service lookup gives null, nothing
            // happens.
            inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /**
         * Uses the long duration, and must be called on a thread with a Looper, such as the main
         * thread.
         */
        fun showToast(message: String?, context: Context) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }

        /**
         * A null activity or manager makes this a no-op. SHOW_FORCED toggles the keyboard, so a
         * visible one is hidden instead.
         */
        fun showKeyboard(activity: Activity?) {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }

    }

}
