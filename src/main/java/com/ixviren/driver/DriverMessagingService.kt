/*
 * Handles incoming Firebase push messages for the driver app. PushEnvelope.accepts first checks
 * each message against the stored server URL, token and driver id and the current Unix time in
 * seconds. Accepted messages are then dispatched on event_type to DriverAlerts. Screens are asked
 * to refresh by bumping a counter in shared preferences, and new FCM tokens are saved under
 * latest_fcm_token.
 */
package com.ixviren.driver

import android.content.SharedPreferences
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class DriverMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val prefs = getSharedPreferences("ixviren_driver", MODE_PRIVATE)
        val token = prefs.getString("token", "") ?: ""
        val driverId = prefs.getInt("driver_id", 0)
        if (!PushEnvelope.accepts(
                message.data,
                prefs.getString("server_url", "") ?: "",
                token,
                driverId,
                System.currentTimeMillis() / 1000
            )
        ) return
        when (message.data["event_type"]) {
            "ride_offer" -> {
                // Ride offers are dropped while the driver has not chosen to be online.
                if (!prefs.getBoolean("online_intent", false)) return
                // A missing or non-numeric ride_id ends handling, and zero or negative ids are
                // skipped below.
                val rideId = message.data["ride_id"]?.toIntOrNull() ?: return
                if (rideId > 0) {
                    DriverAlerts.showOffer(this, token, rideId, message.data["offer_version"] ?: "")
                    requestVisibleRefresh(prefs)
                }
            }
            "ride_taken" -> requestVisibleRefresh(prefs)
            "push_test" -> DriverAlerts.remoteTest(this, token, message.data["push_id"] ?: "")
            "central_message" -> {
                val id = message.data["message_id"]?.toIntOrNull() ?: return
                if (id > 0) DriverAlerts.centralMessage(this, token, id)
            }
            else -> {
                // Any other event is treated as a possible cancellation. The payload is copied
                // into JSON with event_id as id and placeholder name and pickup text, and whatever
                // parseDriverCancellation rejects is dropped.
                val data = JSONObject(message.data)
                    .put("id", message.data["event_id"])
                    .put("customer_name", "Klant").put("pickup", "Bekijk de rit in de app")
                val event = parseDriverCancellation(data) ?: return
                DriverAlerts.show(this, token, event)
                requestVisibleRefresh(prefs)
            }
        }
    }

    private fun requestVisibleRefresh(prefs: SharedPreferences) {
        // The counter carries no data of its own; only the change, for example from 4 to 5,
        // signals that visible screens should reload.
        prefs.edit()
            .putInt("push_refresh_revision", prefs.getInt("push_refresh_revision", 0) + 1)
            .apply()
    }
    override fun onNewToken(token: String) {
        getSharedPreferences("ixviren_driver", MODE_PRIVATE)
            .edit().putString("latest_fcm_token", token).apply()
    }
}
