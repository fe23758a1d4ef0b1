/*
 * Downloads a URL's body off the main thread and parses it as a JSON object, reporting each stage
 * to an ITaskListener. The companion's currentTask holds the one running task. onPreExecute
 * cancels any earlier task and takes its place, and onPostExecute or onCancelled clear it, so
 * starting a new load supersedes the previous one.
 */
package fr.aldalio.app.helper

import android.os.AsyncTask
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import kotlin.text.Charsets

class JSONLoadTask(private val listener: ITaskListener<JSONObject>) : AsyncTask<String, Void, JSONObject>() {

    interface ITaskListener<JSONObject> {

        public fun onPostExecute(result: JSONObject?)

        public fun onError(e: Exception)

        public fun onCancelled()

        public fun onPreExecute()
    }

    companion object {

        private val TAG = "JSONLoadTask"

        var currentTask: JSONLoadTask? = null
    }

    /**
     * Only params[0] is used. On any failure the error goes to the listener and an empty
     * JSONObject is still returned, so onPostExecute also runs with that empty object unless the
     * task was cancelled.
     */
    override fun doInBackground(vararg params: String): JSONObject {
        Log.v(TAG, TraceHelper.getMethodName())

        val urls = params[0]

        var result = JSONObject()

        try {
            val url = URL(urls)

            url.openConnection().connect()

            val isr = BufferedInputStream(url.openStream())
            try {

            val buffer = ByteArray(1024)

            var line = isr.read(buffer)

            // Collect all bytes first so multi-byte characters are not split between reads
            val bytes = ByteArrayOutputStream()

            while (line != -1) {

                bytes.write(buffer, 0, line)
                line = isr.read(buffer)
            }

            result = JSONObject(String(bytes.toByteArray(), Charsets.UTF_8))
            } finally {
                isr.close()
            }

        } catch (e: Exception) {

            Log.e(TAG, e.message)

            listener.onError(e)
        }

        return result
    }

    override fun onPostExecute(result: JSONObject?) {
        Log.v(TAG, TraceHelper.getMethodName())
        JSONLoadTask.currentTask = null
        listener.onPostExecute(result)
        super.onPostExecute(result)
    }

    override fun onCancelled() {
        Log.v(TAG, TraceHelper.getMethodName())
        // Checked because a newer task may already have replaced this one in onPreExecute.
        if (JSONLoadTask.currentTask === this) {
            JSONLoadTask.currentTask = null
        }
        listener.onCancelled()
        super.onCancelled()
    }

    override fun onPreExecute() {
        Log.v(TAG, TraceHelper.getMethodName())

        // Cancel the current task if any
        if (JSONLoadTask.currentTask != null) {
            // cancel(true) interrupts the old task's thread, and its onCancelled then runs.
            JSONLoadTask.currentTask!!.cancel(true)
        }

        JSONLoadTask.currentTask = this
        super.onPreExecute()
        listener.onPreExecute()
    }
}
