package fr.aldalio.app.model.jsonView

/**
 * Definition de constantes pour l'analyse du JSON
 */
internal object JSONElementTitleModelConstants {
    /**
     * Keys inside a title element's content object.
     */
    const val ELEMENT_TITLE_TEXT = "text"
    const val ELEMENT_TITLE_COLOR = "color"
    const val ELEMENT_TITLE_BOLD = "bold"
}
