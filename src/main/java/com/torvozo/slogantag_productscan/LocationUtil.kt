/*
 * Tracks the device's position for a screen: at construction it reads each provider's last known
 * fix, GPS before network, and then registers for live updates from both on the main looper. Every
 * fix passes through update, which stores the coordinates, looks up one address through Geocoder
 * and marks the object ready. Live fixes are also forwarded to the listener, unless the activity
 * is finishing, in which case all updates are dropped and unregistered. The distance helper works
 * on its arguments alone and touches none of this state.
 */
package com.torvozo.slogantag_productscan

import android.app.Activity
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import java.util.Locale

/**
 * Keeps the device's latest fix (lat, lon) and its address (city, country). A fix already known
 * when it starts only fills the fields; each later fix also reaches the listener.
 */
class LocationUtil(val context: Context, val activity: Activity, var listener: MyLocationListener? = null) : LocationListener {

    /**
     * Coordinates start at 0.0 and city and country start empty until the first fix arrives. Since
     * 0.0 is a real place, readers must check isReady rather than the values.
     */
    var lat = 0.0
        private set
    var lon = 0.0
        private set
    var city = ""
        private set
    var country = ""
        private set
    /**
     * Becomes true after the first fix even when the address lookup failed, so city and country
     * may still be empty while this is true.
     */
    var isReady = false
        private set

    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    init {
        for (provider in arrayOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                val last = manager.getLastKnownLocation(provider)
                // Because isReady is checked, a GPS last fix wins and a network one is ignored
                // when both exist.
                if (last != null && !isReady) {
                    update(last)
                }
                // A zero interval and zero distance ask for every fix. The same listener object
                // serves both providers, so one removeUpdates call stops both.
                manager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper())
            } catch (e: SecurityException) {
                Log.e("location", "no permission for $provider", e)
            } catch (e: IllegalArgumentException) {
                Log.e("location", "no provider $provider", e)
            }
        }
    }

    private fun update(location: Location) {
        lat = location.latitude
        lon = location.longitude
        try {
            // Asks for at most one result. If the list is null or empty, address is null and the
            // previous city and country are kept.
            val address = Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1)?.firstOrNull()
            if (address != null) {
                // A missing locality or country name becomes an empty string, which clears any
                // earlier value.
                city = address.locality ?: ""
                country = address.countryName ?: ""
            }
        } catch (e: Exception) {
            Log.e("location", "no address for the fix", e)
        }
        // Set after the try so a fix always counts as ready, whether or not the address was found.
        isReady = true
    }

    override fun onLocationChanged(location: Location) {
        // A finished screen stops listening, so a late fix reaches no closed activity.
        if (activity.isFinishing) {
            // The fix is dropped without updating any field, and no later fix will arrive.
            manager.removeUpdates(this)
            return
        }
        update(location)
        // This path always reports true for permissionGranted.
        listener?.onLocationUpdate(location, true)
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    /**
     * The distance in metres between two points, by the haversine formula on a sphere of the
     * Earth's mean radius, with the height difference el1 - el2 (metres) added by Pythagoras.
     */
    fun distance(lat1: Double, lat2: Double, lon1: Double, lon2: Double, el1: Double, el2: Double): Double {
        // Parameters come as lat1, lat2, lon1, lon2, not as two lat/lon pairs, so callers must
        // keep that order. Example: two points 0.0081 degrees of latitude apart give dLat ≈
        // 1.414e-4 rad, so ground ≈ 6371000 × 1.414e-4 ≈ 901 m; with equal heights that is the
        // result.
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
        val ground = EARTH_RADIUS_M * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        // The sign does not matter because the value is squared below.
        val height = el1 - el2
        return Math.sqrt(ground * ground + height * height)
    }

    interface MyLocationListener {
        fun onLocationUpdate(location: Location, permissionGranted: Boolean)
    }

    companion object {
        private const val EARTH_RADIUS_M = 6371000.0

        /**
         * Same as the constructor, except that the listener must be non-null here.
         */
        fun with(context: Context, activity: Activity, listener: MyLocationListener): LocationUtil {
            return LocationUtil(context, activity, listener)
        }
    }
}
