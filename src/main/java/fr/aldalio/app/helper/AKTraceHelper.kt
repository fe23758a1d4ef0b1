/*
 * Sends trace events to a fixed logging endpoint as GET requests. sendTraceToServer adds the event
 * name to the caller's parameters, sendLogsToServer adds OS, app and device fields, buildURL turns
 * the merged map into an encoded query string and sendGet fires it on a new thread. The response
 * code or error is only printed; nothing is returned to the caller.
 */
package fr.aldalio.app.helper

import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class AKTraceHelper {

    companion object {

        /**
         * Compile-time switch; when false, sendTraceToServer builds and sends nothing.
         */
        private const val traceEnabled = true

        private const val urlString: String = "https://logs.example/app/logs/writeLogs.php?"

        fun sendTraceToServer(event: String, parameters: HashMap<String, String>) {
            if (traceEnabled) {
                val hashMap = HashMap<String, String>()
                hashMap["event"] = event
                // Added after "event", so a caller parameter named "event" replaces the event
                // name.
                hashMap.putAll(parameters)
                sendLogsToServer(urlString, hashMap)
            }
        }

        private fun sendLogsToServer(urlLog: String, parameters: HashMap<String, String>) {
            val hashMap = HashMap<String, String>()
            hashMap["os_type"] = "android"
            hashMap["os_version"] = osVersion()
            hashMap["app_package"] = applicationID()
            hashMap["app_version"] = versionName()
            hashMap["app_build"] = versionCode()
            hashMap["device_model"] = deviceModel()

            // Merged last, so caller keys override same-named device fields such as "os_type".
            hashMap.putAll(parameters)
            val url = buildURL(urlLog, hashMap)
            sendGet(url)
        }

        private fun buildURL(url: String, parameters: HashMap<String, String>): String {
            val urlBuilder = StringBuilder()
            urlBuilder.append(url)
            for ((key, value) in parameters) {
                // Each key and value is UTF-8 URL-encoded and followed by '&'; pairs come out in
                // HashMap iteration order, not insertion order.
                urlBuilder.append("${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}&")
            }
            // Drops the trailing '&': {"a": "b c"} yields "...?a=b+c", while an empty map leaves
            // the base URL unchanged.
            if (parameters.size > 0) {
                urlBuilder.setLength(urlBuilder.length - 1)
            }
            return urlBuilder.toString()
        }

        private fun sendGet(urlString: String) {
            // A new thread per trace; the caller does not wait for it.
            Thread {
                var con: HttpURLConnection? = null
                try {
                    val obj = URL(urlString)
                    con = obj.openConnection() as HttpURLConnection
                    con.requestMethod = "GET"

                    println("\nSending 'GET' request to URL : " + urlString)
                    // Reading responseCode is what actually connects and sends the request.
                    println("Response Code : " + con.responseCode)
                } catch (e: IOException) {
                    println("Trace request failed : " + e.message)
                } finally {
                    con?.disconnect()
                }
            }.start()
        }

        private fun applicationID(): String {
            return "fr.aldalio.app"
        }

        private fun versionName(): String {
            return "4.5.4"
        }

        private fun versionCode(): String {
            return 98.toString()
        }

        private fun osVersion(): String {
            return Build.VERSION.SDK_INT.toString()
        }

        private fun deviceModel(): String {
            return Build.MODEL
        }
    }
}
