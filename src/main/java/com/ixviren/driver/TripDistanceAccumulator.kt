package com.ixviren.driver

import android.location.Location

data class TripFix(val lat: Double, val lng: Double, val accuracy: Float, val elapsedMillis: Long)

class TripDistanceAccumulator(startMeters: Double) {
    var meters = startMeters
        private set
    private var last: TripFix? = null

    /**
     * Returns true when the fix added distance.
     */
    fun add(fix: TripFix): Boolean {
        // Fixes less accurate than 50 m are ignored.
        if (fix.accuracy > 50f) return false
        val from = last
        if (from == null) {
            last = fix
            return false
        }
        val step = FloatArray(1)
        Location.distanceBetween(from.lat, from.lng, fix.lat, fix.lng, step)
        // A step within the larger accuracy circle is jitter; the anchor stays.
        if (step[0] < maxOf(from.accuracy, fix.accuracy)) return false
        val seconds = (fix.elapsedMillis - from.elapsedMillis) / 1000.0
        // Faster than 55 m/s (198 km/h) is a jump, not driving.
        if (seconds <= 0 || step[0] / seconds > 55) return false
        meters += step[0]
        last = fix
        return true
    }
}
