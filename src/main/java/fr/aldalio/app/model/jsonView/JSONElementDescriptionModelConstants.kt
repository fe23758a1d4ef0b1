package fr.aldalio.app.model.jsonView

/**
 * Definition de constantes pour l'analyse du JSON
 */
internal object JSONElementDescriptionModelConstants {
    /**
     * Keys read inside an element's content object; they are the same strings as the title keys.
     */
    const val ELEMENT_TITLE_TEXT = "text"
    const val ELEMENT_TITLE_COLOR = "color"
    const val ELEMENT_TITLE_BOLD = "bold"
}
