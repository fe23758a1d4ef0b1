/*
 * Reads one query parameter from a URL string.
 */
package fr.aldalio.app.helper

import cz.msebera.android.httpclient.client.utils.URLEncodedUtils
import java.net.URI

class UrlTools {

    companion object {

        @JvmStatic
        fun getParameterFromURL(urlString: String, parameter: String): String {

            // URI.create throws IllegalArgumentException on a malformed URL.
            val params = URLEncodedUtils.parse(URI.create(urlString), "UTF-8")

            for (param in params) {
                // The first match wins. A parameter with no value, or none found, gives an empty
                // string.
                if (param.name == parameter) {
                    return param.value ?: ""
                }
            }

            return ""

        }
    }

}
