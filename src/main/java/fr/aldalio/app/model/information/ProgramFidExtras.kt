/*
 * Intent extra keys shared by the code that starts ProgramFidDetailActivity and the code that
 * reads the extras. Both sides must use the same constant.
 */
package fr.aldalio.app.model.information

class ProgramFidExtras {
    companion object {
        const val EXTRA_VIEW_TITLE = "EXTRA_VIEW_TITLE"
        const val EXTRA_TOP_IMAGE_URL = "EXTRA_TOP_IMAGE_URL"
        const val EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL"
        const val EXTRA_TOP_IMAGE_BACKGROUND_COLOR = "EXTRA_TOP_IMAGE_BACKGROUND_COLOR"
        const val EXTRA_TOP_IMAGE_RATIO = "EXTRA_TOP_IMAGE_RATIO"
        /**
         * ProgramFidDetail stores an ArrayList of URL strings under this key.
         */
        const val EXTRA_SCROLL_IMAGES_URLS = "EXTRA_SCROLL_IMAGES_URLS"
        const val EXTRA_SCROLL_IMAGES_BACKGROUND_COLOR = "EXTRA_SCROLL_IMAGES_BACKGROUND_COLOR"
        const val EXTRA_JSON_URL = "EXTRA_JSON_URL"

    }
}
