/*
 * Holds the keys read from an element's JSON, and the "type" values that buildElement turns into
 * title, description or image models.
 */
package fr.aldalio.app.model.jsonView

/**
 * Definition de constantes pour l'analyse du JSON
 */
internal object JSONElementModelConstants {
    const val ELEMENT_ACTION = "action"
    const val ELEMENT_TYPE = "type"
    const val ELEMENT_CONTENT = "content"

    const val ELEMENT_TYPE_TITLE = "title"
    const val ELEMENT_TYPE_DESCRIPTION = "description"
    const val ELEMENT_TYPE_IMAGE = "image"
}
