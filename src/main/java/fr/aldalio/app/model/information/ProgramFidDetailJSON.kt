package fr.aldalio.app.model.information

class ProgramFidDetailJSON {
    companion object {
        const val VIEW_TITLE = "view-title"
        const val TOP_IMAGE = "top_image"
        /**
         * The url and background_color keys repeat because each is read inside its own nested
         * object, top_image or scroll_images, not at the root.
         */
        const val TOP_IMAGE_URL = "url"
        const val TOP_IMAGE_BACKGROUND_COLOR = "background_color"
        const val TOP_IMAGE_RATIO = "top_image_ratio_in_view"
        const val SCROLL_IMAGES = "scroll_images"
        const val SCROLL_IMAGES_URLS = "url"
        const val SCROLL_IMAGES_BACKGROUND_COLOR = "background_color"
    }
}
