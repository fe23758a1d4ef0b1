/*
 * Gathers fixed values in a companion object: splash video resources, shared-preference names and
 * keys, saved JSON file names and their version keys, brand links, the home screen hour bounds,
 * intent extra names and web service response keys.
 */
package fr.aldalio.app

class MyConstants {
    companion object {

        /**
         * Ten raw video resources, at indexes 0 to 9.
         */
        val SPLASH_VIDEO_IDS = intArrayOf(R.raw.manifesto_0, R.raw.manifesto_1, R.raw.manifesto_2, R.raw.manifesto_3, R.raw.manifesto_4, R.raw.manifesto_5, R.raw.manifesto_6, R.raw.manifesto_7, R.raw.manifesto_8, R.raw.manifesto_9)

        const val PREFS_NAME = "MY_PREFS"
        const val PREFS_SPLASH_VIDEO_COUNT = "PREFS_SPLASH_VIDEO_COUNT"
        const val PREFS_CATALOGUE_VERSION = "PREFS_CATALOGUE_VERSION"
        const val PREFS_MAGASINS_VERSION = "PREFS_MAGASINS_VERSION"

        const val FILE_DIRECTORY_NAME_FOR_SAVED_JSON = "saved.4.5.0"

        const val FILENAME_JSON_CATALOGUE = "choix_catalogue.json"
        /**
         * Both saved JSON files name their version field with the same key string.
         */
        const val FILENAME_JSON_CATALOGUE_VERSION_KEY = "version"
        const val FILENAME_JSON_MAGASINS = "magasins.json"
        const val FILENAME_JSON_MAGASINS_VERSION_KEY = "version"

        // Brand Corporate
        const val BRAND_CORPORATE_URL = "http://www.store.example/corporate/index.php"
        const val BRAND_CORPORATE_SHARING_URL = "http://www.store.example/corporate/projet.php"
        const val CORPORATE_YOUTUBE_VIDEO_ID = "89Z8NGhXPXE"

        // Accueil
        const val MIN_BRIGHTNESS_HOUR = 8 // 08h
        const val MAX_BRIGHTNESS_HOUR = 21 // 21h

        const val EXTRA_URL = "EXTRA_URL"
        const val EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL"

        // WS
        const val BONJOUR_CONFIGURATION = "configuration"
        const val BONJOUR_CATALOGUE = "catalogue"
        const val BONJOUR_VERSION = "version"
        const val BONJOUR_MAGASINS = "magasins"
        const val BONJOUR_IN_APP_SALES = "inAppSales"

        const val GET_CHOIX_CATALOGUE_VERSION = "version"
        const val GET_MAGASIN_VERSION = "version"
        const val GET_MAGASIN_IMAGE_TABLE_360_URL = "imageTable360URL"

        // Default
        const val VERSION_DEFAULT_VALUE = -1
    }
}
