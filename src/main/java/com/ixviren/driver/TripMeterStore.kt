/*
 * Keeps the single active ride in one private SharedPreferences file. start writes the ride id,
 * session and zero meters, update overwrites only the meters, and clear erases everything. current
 * rebuilds the State, or returns null when no positive ride id is stored. Writes use apply, so
 * later reads in the same process see them at once.
 */
package com.ixviren.driver

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Stato della corsa salvato nelle SharedPreferences.
 */
object TripMeterStore {
  private const val PREFS = "trip_meter"

  data class State(
    val rideId: Int,
    val session: String,
    val meters: Double,
  )

  fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun current(context: Context): State? {
    val prefs = prefs(context)
    /**
     * The default of 0 covers both "never started" and "cleared", so an id of zero or less never
     * counts as a ride.
     */
    val rideId = prefs.getInt("ride_id", 0)
    if (rideId <= 0) return null
    return State(
      rideId = rideId,
      session = prefs.getString("session", "") ?: "",
      meters = Double.fromBits(prefs.getLong("meters_bits", 0.0.toRawBits())),
    )
  }

  fun start(context: Context, rideId: Int, session: String) {
    prefs(context).edit()
      .putInt("ride_id", rideId)
      .putString("session", session)
      .putLong("meters_bits", 0.0.toRawBits())
      .apply()
  }

  fun update(context: Context, meters: Double) {
    prefs(context).edit().putLong("meters_bits", meters.toRawBits()).apply()
  }

  fun clear(context: Context) {
    prefs(context).edit().clear().apply()
  }

  /**
   * Values below 1000 are truncated to whole meters, for example 999.9 gives "999 m"; larger
   * values use one decimal in Dutch format, for example 1234.0 gives "1,2 km".
   */
  fun format(meters: Double): String =
    if (meters < 1000) "${meters.toInt()} m"
    else String.format(Locale.forLanguageTag("nl-NL"), "%.1f km", meters / 1000.0)
}
