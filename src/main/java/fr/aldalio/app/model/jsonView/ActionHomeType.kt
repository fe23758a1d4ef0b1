/*
 * Lists the kinds of action a JSON action can fire, with NONE meaning nothing happens.
 */
package fr.aldalio.app.model.jsonView

enum class ActionHomeType {

    GET_URL,
    SHOW_PRODUCT,
    SHOW_VIDEO,
    SHOW_URL,
    SEARCH_CATALOGUE,
    SHOW_JSON_VIEW,
    NONE

}
