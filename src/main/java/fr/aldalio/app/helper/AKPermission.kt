/*
 * Permission state; UNDEFINED covers any check result other than granted or denied.
 */
package fr.aldalio.app.helper

enum class AKPermission {
    GRANTED, DENIED, UNDEFINED
}
