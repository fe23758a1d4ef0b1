/*
 * Checks the device's local hour against a half-open hour interval.
 */
package fr.aldalio.app.helper

import java.util.Calendar

class TimeHelper {

    companion object {

        fun isUserInTheInterval(startHour: Int, endHour: Int): Boolean {

            // current hour
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

            // Start is inclusive and end exclusive, so 9 and 18 match 9:00 to 17:59, and 22 and 6
            // never match.
            return (startHour <= hour && endHour > hour)

        }

    }
}
