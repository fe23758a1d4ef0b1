/*
 * Rounds a price to two decimals through text, turning a locale's decimal comma into a dot before
 * parsing.
 */
package fr.aldalio.app.helper

class NumberFormatterHelper {
    companion object {
        @JvmStatic
        fun doubleToFormattedDoubleForPricing(priceDouble: Double): Double {
            return String.format("%.2f", priceDouble).replace(",",".").toDouble()
        }
    }
}
