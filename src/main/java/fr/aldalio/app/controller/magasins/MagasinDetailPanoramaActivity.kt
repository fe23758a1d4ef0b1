/*
 * Shows one image URL as an interactive spherical panorama. onCreate finds the SphericalView and
 * starts a background task that downloads the image and displays it. onResume, onPause and
 * onDestroy are forwarded to the SphericalView so it follows the activity lifecycle. Those
 * callbacks need sphericalView to be assigned first, which fillViews does in onCreate.
 */
package fr.aldalio.app.controller.magasins

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.widget.ProgressBar

import com.cymevik.simplepanorama.view.SphericalView

import fr.aldalio.app.R
import fr.aldalio.app.controller.magasins.utils.SetPanoramaFromUrlTask
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity

class MagasinDetailPanoramaActivity : BasicAppCompatActivityNotOnTopHierarchyActivity() {

    private lateinit var sphericalView: SphericalView

    companion object {

        /**
         * Stores the URL under the same key that fillViews reads.
         */
        fun startActivity(context: Context, url: String) {
            val intent = Intent(context, MagasinDetailPanoramaActivity::class.java)

            intent.putExtra("EXTRA_IMAGE_URL", url)

            context.startActivity(intent)
        }

        /**
         * Returns true only on API level 18 (Jelly Bean MR2) or higher.
         */
        fun isAvailable(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_magasins_detail_panorama)

        fillViews()

        onCreateBackButton()
    }

    override fun onResume() {
        super.onResume()

        sphericalView.onResume()
    }

    override fun onPause() {
        super.onPause()

        sphericalView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()

        sphericalView.onDestroy()
    }

    /**
     * Fill views methods
     */

    private fun fillViews() {
        // Assigned before any lifecycle forwarding runs, because onCreate always precedes
        // onResume, onPause and onDestroy.
        sphericalView = findViewById(R.id.spherical_view)

        val imageUrl = intent.getStringExtra("EXTRA_IMAGE_URL")
        val loadView = findViewById<ProgressBar>(R.id.pb_load)

        // The progress bar is handed to the task, which hides it once the download finishes or is
        // cancelled.
        SetPanoramaFromUrlTask(sphericalView, loadView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl)
    }

}
