/*
 * Callback pair through which AKLocationService reports a location fix or a failure message.
 */
package fr.aldalio.app.helper

import android.location.Location

interface AKLocationServiceGetLocationObserver {
    fun success(location: Location)
    fun failure(message: String? = null)
}
