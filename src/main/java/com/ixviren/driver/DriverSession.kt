/*
 * Keeps the stored driver session bound to one fixed server: migrate wipes login data when the
 * saved server differs, and matches lets callers confirm a server and token pair still equals what
 * is stored.
 */
package com.ixviren.driver

import android.content.Context

object DriverSession {
  // Clears the stored session and stops the online service when the saved server differs from the current one.
  fun migrate(context: Context) {
    val prefs = context.getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE)
    val storedServer = prefs.getString("server_url", null)
    // A missing server_url reads as null here, so a fresh install also takes the wipe path and
    // gets the server written.
    if (storedServer == "https://driver-service.example") return
    prefs.edit()
      .remove("token")
      .remove("driver_id")
      .remove("driver_name")
      .putBoolean("online_intent", false)
      .putString("server_url", "https://driver-service.example")
      .apply()
    DriverAlerts.clearNotifications(context)
    DriverOnlineService.stop(context)
  }

  fun matches(context: Context, server: String, token: String): Boolean {
    val prefs = context.getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE)
    return prefs.getString("server_url", "") == server &&
      prefs.getString("token", "") == token
  }
}
