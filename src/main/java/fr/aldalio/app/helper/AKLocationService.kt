/*
 * Obtains a single device location and reports it through the observer. startGettingLocation
 * checks the fine-location permission and asks the fused provider for its cached fix; a null fix
 * or a failed lookup falls back to building a GoogleApiClient. Once that client connects,
 * onConnected requests one-second updates whose callback reports the first non-empty result, or a
 * failure, and then removes the updates and disconnects. startGettingLocation must run first
 * because it sets context and mFusedLocationClient, which every later step reads.
 */
package fr.aldalio.app.helper

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

/**
 * The observer can receive more than one failure call, because an empty location result reports
 * failure without stopping updates.
 */
class AKLocationService(
        val observer: AKLocationServiceGetLocationObserver): GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private val localClassName = "AKLocationService"

    /**
     * Assigned only in startGettingLocation; building the client and the permission recheck read
     * it, so they throw if reached before that call.
     */
    private lateinit var context: Context

    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var mLocationCallback: LocationCallback? = null

    /**
     * Built only on the fallback path, so stopLocationUpdates must check isInitialized before
     * disconnecting it.
     */
    private lateinit var mGoogleApiClient: GoogleApiClient

    fun startGettingLocation(activity: Activity) {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        context = activity
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)

        // Without the permission the observer gets an immediate failure and neither the cached
        // lookup nor a client is started.
        if (ActivityCompat.checkSelfPermission(activity, AKPermissionService.locationPermission) != PackageManager.PERMISSION_GRANTED) {
            observer.failure("The access to Location Services was not granted")
            return
        }

        // The cached lookup is asynchronous; a null result means the provider holds no recent fix,
        // so a fresh request is started instead.
        mFusedLocationClient?.lastLocation?.addOnSuccessListener { location: Location? ->
            if (location == null) {
                Log.d(javaClass.name, "There is no last grabbed location currently available")
                buildGoogleApiClientToGetNewLocation()
                return@addOnSuccessListener
            } else {
                Log.d(javaClass.name, "Processing last grabbed location")
                observer.success(location)
            }

        }?.addOnFailureListener {
            Log.d(javaClass.name, "Error trying to get last grabbed location")
            buildGoogleApiClientToGetNewLocation()
        }
    }

    override fun onConnected(p0: Bundle?) {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())
        // Updates are requested only once the client reports a connection, never directly from
        // startGettingLocation.
        requestLocationUpdates()
    }

    override fun onConnectionSuspended(p0: Int) {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())
    }

    override fun onConnectionFailed(p0: ConnectionResult) {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())
        // On a failed connection no updates are requested, so this failure is the observer's only
        // callback on this path.
        observer.failure("Location services could not be connected")
    }

    //private
    private fun buildGoogleApiClientToGetNewLocation() {
        Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())

        mGoogleApiClient = GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()

        mGoogleApiClient.connect()
    }

    private fun requestLocationUpdates() {
        Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())
        setupLocationCallBack()

        mLocationRequest = LocationRequest()
        if (mLocationRequest != null) {
            // Both intervals at 1000 ms ask for a fix about every second until the callback stops
            // the updates.
            mLocationRequest?.interval = 1000
            mLocationRequest?.fastestInterval = 1000
            mLocationRequest?.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            // The permission is checked again because it may have changed since
            // startGettingLocation, and requestLocationUpdates needs it granted.
            if (ContextCompat.checkSelfPermission(
                            context,
                            AKPermissionService.locationPermission
                    )
                    == PackageManager.PERMISSION_GRANTED
            ) {
                // Looper.myLooper() delivers the callback on the looper of the thread running
                // onConnected.
                mFusedLocationClient!!.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
            }
        }
    }

    private fun setupLocationCallBack() {
        Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())

        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult == null) {
                    observer.failure("Location result is null")
                    stopLocationUpdates()
                    return
                }
                // lastLocation is the newest fix in the batch; updates stop right after it, so a
                // successful run reports one location.
                if (locationResult.locations.size > 0) {
                    observer.success(locationResult.lastLocation)
                    stopLocationUpdates()
                } else {
                    observer.failure("Location result is not null but failed")
                }
            }

            override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
                Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())
                locationAvailability ?: throw NullPointerException()
                // Provider unavailability ends the request with a failure rather than waiting for
                // results.
                if (!locationAvailability.isLocationAvailable) {
                    observer.failure("Location services are not accessible")
                    stopLocationUpdates()
                }
            }
        }
    }

    private fun stopLocationUpdates() {
        Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())
        // The callback is removed first, then the client is disconnected only if the fallback path
        // ever built it.
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
        if (::mGoogleApiClient.isInitialized) {
            mGoogleApiClient.disconnect()
        }
    }
}
