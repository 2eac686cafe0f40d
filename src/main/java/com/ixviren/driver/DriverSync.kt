/*
 * Posts a sync body to /app/sync only while the caller's server and token still match the stored
 * session, with posts serialized through the object's lock.
 */
package com.ixviren.driver

import android.content.Context
import org.json.JSONObject

object DriverSync {
  @Synchronized
  fun post(context: Context, server: String, token: String, body: JSONObject): Pair<Boolean, String> {
    if (!DriverSession.matches(context, server, token)) {
      return false to "Sessie gewijzigd. Log opnieuw in."
    }
    val prefs = context.getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE)
    // These values are written into the caller's own body, so any online or fcm_token keys it set
    // are overwritten.
    body.put("online", prefs.getBoolean("online_intent", false))
    body.put("push_version", 2)
    body.put("fcm_token", prefs.getString("latest_fcm_token", "") ?: "")
    return apiPost(server, "/app/sync", token, body)
  }
}
