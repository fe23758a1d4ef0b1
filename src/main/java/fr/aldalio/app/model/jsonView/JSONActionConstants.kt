package fr.aldalio.app.model.jsonView

object JSONActionConstants {
    /**
     * The JSON tag associated to the element that holds the name of the action to fire
     */
    const val ELEMENT_ACTION_NAME = "name"
    /**
     * The JSON tag associated to the element that holds the name of the target of the action to fire
     */
    const val ELEMENT_ACTION_TARGET = "target"
    /**
     * The JSON tag associated to the element that holds the name of the title of the action to fire
     */
    const val ELEMENT_ACTION_TITLE = "title"

    /**
     * Action to fire when we want to open a new activity pointing to the target's value(s)
     */
    const val getURL = "getURL"
    /**
     * Action to fire when we want to search the target's value
     */
    const val searchCatalogue = "searchCatalogue"
    /**
     * Action to fire when we want to open a new JSON Page pointed by the target's value
     */
    const val showJSONView = "showJSONView"
    /**
     * Action to fire when we want to open the product page with the ref = to the target's value
     */
    const val showProduct = "showProduct"
    /**
     * Action to fire when we want to open an external website
     */
    const val showURL = "showURL"
    /**
     * Action to fire when we want to open the video page with video related with target's value
     */
    const val showVideo = "showVideo"
}
