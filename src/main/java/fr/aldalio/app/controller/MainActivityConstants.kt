/*
 * Declares two string key constants, each equal to its own name.
 */
package fr.aldalio.app.controller

object MainActivityConstants {

    const val selectedStateKey = "selectedStateKey"
    const val basketValueKey = "basketValueKey"
}
