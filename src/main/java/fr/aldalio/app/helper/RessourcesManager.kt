/*
 * Picks this launch's splash video by rotating through MyConstants.SPLASH_VIDEO_IDS with a launch
 * counter kept in shared preferences, and returns it as an android.resource URI.
 */
package fr.aldalio.app.helper

import android.content.Context
import android.net.Uri
import android.util.Log
import fr.aldalio.app.MyConstants

class RessourcesManager {

    companion object {

       fun getSplashVideo(context: Context): Uri {
            Log.v("RessourcesManager", "getSplashVideo")
            val prefs = context.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE)
            var nbLaunch = prefs.getInt("PREFS_SPLASH_VIDEO_COUNT", 0)
            Log.v("RessourcesManager", "nbLaunch : " + nbLaunch.toString())
            // Counter modulo list size: with three ids, counts 0, 1, 2, 3 select 0, 1, 2, 0.
            val videoId = nbLaunch % MyConstants.SPLASH_VIDEO_IDS.size
            val uri = Uri.parse(
                "android.resource://"
                    + context.packageName + "/" + MyConstants.SPLASH_VIDEO_IDS[videoId]
            )
            val editor = prefs.edit()
            // At 10000 the counter goes back to 0. apply writes asynchronously, after the URI is
            // already chosen.
            if (nbLaunch == 10000) {
                editor.putInt("PREFS_SPLASH_VIDEO_COUNT", 0)
            } else {
                nbLaunch++
                editor.putInt("PREFS_SPLASH_VIDEO_COUNT", nbLaunch)
            }
            editor.apply()

            return uri

        }
    }
}
