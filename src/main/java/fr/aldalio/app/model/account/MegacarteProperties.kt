/*
 * Immutable holder for one card's drawable resource IDs, relative text position, Gravity alignment
 * and colors.
 */
package fr.aldalio.app.model.account

class MegacarteProperties (
        val homeFileName: Int,
        val scanPortraitFilename: Int,
        val scanLandscapeFilename: Int,
        val ratioX: Float,
        val ratioY: Float,
        val textAlignment: Int,
        val textColor: Int,
        val backgroundColor: Int)
