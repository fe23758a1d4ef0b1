/*
 * Rounds a double to two decimals: 3.14159 becomes 314, then 3.14.
 */
package fr.aldalio.app.helper

class NumberFormatter {

    companion object {
        fun roundTo2Decimals(double: Double): Double {
            return Math.round(double*100)/100.toDouble()
        }
    }

}
