/*
 * Runs as an AsyncTask: doInBackground fetches and decodes on a worker thread and returns null on
 * any exception, then onPostExecute or onCancelled run on the main thread to hide the loading view
 * and set the bitmap or log the failure.
 */
package fr.aldalio.app.helper

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView

import java.net.URL
import java.net.URLConnection

/**
 * Downloads the bitmap at params[0] off the main thread and shows it in imageView. loadView, if
 * given, is hidden when the task finishes or is cancelled.
 */
open class ImageDownloaderInBackground @JvmOverloads constructor(
    @SuppressLint("StaticFieldLeak") private val imageView: ImageView,
    private val loadView: View? = null): AsyncTask<String, Void, Bitmap?>() {

    companion object {
        private const val TAG = "SetImageFromUrlTask"
    }


    override fun doInBackground(vararg params: String): Bitmap? {

        Log.v(TAG, TraceHelper.getMethodName())
        var bitmap: Bitmap?

        try {
            // Only the first parameter is read; executing with no argument throws inside the try
            // and yields a null bitmap.
            val url = URL(params[0])
            val connection: URLConnection = url.openConnection()
            // Connect and read each time out after 5000 ms, so a stalled server ends in a null
            // bitmap instead of a hang.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // use closes the stream even if decoding throws; decodeStream returns null for data it
            // cannot decode.
            bitmap = connection.getInputStream().use { BitmapFactory.decodeStream(it) }
        } catch (exception: Exception) {
            exception.printStackTrace()
            bitmap = null;
        }

        return bitmap
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        Log.v(TAG, TraceHelper.getMethodName())
        hideLoading()

        // On null the ImageView keeps whatever image it already showed.
        if(bitmap == null)
            Log.e(TAG,"Fail to set bitmap from URL, bitmap is null");
        else
            imageView.setImageBitmap(bitmap)
    }

    /**
     * Runs instead of onPostExecute once the task is cancelled, so the loading view is hidden on
     * both paths.
     */
    override fun onCancelled() {
        Log.v(TAG, TraceHelper.getMethodName())
        hideLoading()
        Log.e(TAG, "Fail to load bitmap from URL, task cancelled")
        super.onCancelled()
    }

    private fun hideLoading()  {
        Log.v(TAG, TraceHelper.getMethodName())
        loadView?.visibility = View.GONE;
    }
}
