// Stand-in for Google Play services' fused location provider (com.google.android.gms.location),
// whose work is done by the Play services app, a host these machines lack. It holds only the members
// this app calls and hands each request on to Android's LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object Priority {
  const val PRIORITY_HIGH_ACCURACY = 100
  const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class LocationRequest(val priority: Int, val intervalMillis: Long, val minUpdateIntervalMillis: Long) {
  class Builder(private val priority: Int, private val intervalMillis: Long) {
    private var minUpdateIntervalMillis = intervalMillis
    fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
    fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis)
  }
}

class LocationResult(val locations: List<Location>) {
  val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
  open fun onLocationResult(result: LocationResult) {}
}

class FusedLocationProviderClient(context: Context) {
  private val manager = context.getSystemService(LocationManager::class.java)
  private val listeners = mutableMapOf<LocationCallback, LocationListener>()

  // High accuracy asks the GPS provider, anything else the network provider.
  fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
    val provider = if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER
      else LocationManager.NETWORK_PROVIDER
    val listener = listeners.getOrPut(callback) {
      LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
    }
    manager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, 0f, listener, looper)
  }

  fun removeLocationUpdates(callback: LocationCallback) {
    listeners.remove(callback)?.let { manager.removeUpdates(it) }
  }
}

object LocationServices {
  fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
