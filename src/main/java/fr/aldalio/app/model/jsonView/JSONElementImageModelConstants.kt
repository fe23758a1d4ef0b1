package fr.aldalio.app.model.jsonView

/**
 * Definition de constantes pour l'analyse du JSON
 */
internal object JSONElementImageModelConstants {
    /**
     * Key of the image address inside the element's content object.
     */
    const val ELEMENT_IMAGE_URL = "url"
}
