/*
 * Downloads an image on a background thread and decodes it into a Bitmap. It then returns to the
 * main thread, hides the loading view and, on success, passes the bitmap through
 * ImageUtils.getResizedBitmap with 2048 before showing it in the SphericalView. A failed download,
 * an undecodable stream and a cancellation all hide the loader, log an error and leave the
 * panorama view's visibility unchanged.
 */
package fr.aldalio.app.controller.magasins.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.View

import com.cymevik.simplepanorama.view.SphericalView

import fr.aldalio.app.helper.ImageUtils
import fr.aldalio.app.helper.Log
import fr.aldalio.app.helper.TraceHelper

import java.net.URL

class SetPanoramaFromUrlTask(private val sphericalView: SphericalView, private val loadView: View) : AsyncTask<String, Void, Bitmap?>() {

    companion object {
        private const val TAG = "SetImageFromUrlTask"
    }

    override fun doInBackground(vararg params: String?): Bitmap? {
        Log.v(TAG, TraceHelper.getMethodName())

        // Only the first URL is used, and any further ones are ignored.
        val urlPath = params[0]
        var bitmap: Bitmap? = null

        try {
            val url = URL(urlPath)

            val connection = url.openConnection()
            // Connecting and reading each give up after 5000 ms and throw, which the catch below
            // turns into a null result.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            // use closes the stream even if decoding throws. decodeStream returns null for data it
            // cannot decode.
            bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bitmap
    }

    override fun onPostExecute(result: Bitmap?) {
        Log.v(TAG, TraceHelper.getMethodName())

        // Hidden before the result check so the loader disappears on both success and failure.
        hideLoading()

        if (result == null) {
            Log.e(TAG, "Fail to set bitmap from URL, bitmap is null")
        } else {
            val bitmap = ImageUtils.getResizedBitmap(result, 2048)

            sphericalView.visibility = View.VISIBLE
            sphericalView.setPanorama(bitmap, false)
        }
    }

    /**
     * Called on the main thread instead of onPostExecute after cancel, so the loader has to be
     * hidden here as well.
     */
    override fun onCancelled() {
        Log.v(TAG, TraceHelper.getMethodName())

        hideLoading()
        Log.e(TAG, "Fail to load bitmap from URL, task cancelled")
        super.onCancelled()
    }

    private fun hideLoading() {
        Log.v(TAG, TraceHelper.getMethodName())

        loadView.visibility = View.GONE
    }

}
