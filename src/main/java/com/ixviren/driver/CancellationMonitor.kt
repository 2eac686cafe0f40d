/*
 * Polls the server while a driver is logged in and the activity is at least started, and shows a
 * blocking dialog for each cancellation the driver has not yet acknowledged. Each poll sends its
 * results out through the callbacks: active ride, open rides, driver data, unread count and a
 * status line. The polling loop appends new cancellation events to `events`, and the dialog always
 * shows the first one. Acknowledging an event posts it to the server, records its id in
 * `acknowledged` and removes it from the queue, so later polls do not add it again.
 */
package com.ixviren.driver

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date

/**
 * Callbacks are read through rememberUpdatedState, so the loop always calls the latest lambdas and
 * does not restart when only a callback changes.
 */
@Composable
fun CancellationMonitor(
    server: String,
    loggedIn: Boolean,
    token: String,
    online: Boolean,
    fcmToken: String,
    revision: Int,
    onActiveRide: (Ride?) -> Unit,
    onAvailableRides: (List<Ride>) -> Unit,
    onSyncStatus: (String) -> Unit,
    onMessage: (String) -> Unit,
    onDriver: (JSONObject?) -> Unit,
    onUnread: (Int) -> Unit
) {
    val context = LocalContext.current
    // The hosting context must be a ComponentActivity; any other context fails this cast.
    val lifecycle = (context as ComponentActivity).lifecycle
    // These states are keyed on loggedIn and token, so a new session starts with an empty queue,
    // an empty acknowledged set and a cleared error.
    val events = remember(loggedIn, token) { mutableStateListOf<DriverCancellation>() }
    // A plain set that Compose does not observe; it only filters poll results and never needs to
    // trigger recomposition.
    val acknowledged = remember(loggedIn, token) { mutableSetOf<Int>() }
    var acknowledging by remember(loggedIn, token) { mutableStateOf(false) }
    var error by remember(loggedIn, token) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val currentOnActiveRide by rememberUpdatedState(onActiveRide)
    val currentOnMessage by rememberUpdatedState(onMessage)
    val currentOnAvailableRides by rememberUpdatedState(onAvailableRides)
    val currentOnSyncStatus by rememberUpdatedState(onSyncStatus)
    val currentOnDriver by rememberUpdatedState(onDriver)
    val currentOnUnread by rememberUpdatedState(onUnread)
    val currentOnline by rememberUpdatedState(online)
    // Any key change, including a new revision, cancels the running loop and starts a fresh one
    // that polls immediately.
    LaunchedEffect(server, loggedIn, token, online, fcmToken, revision) {
        if (!loggedIn || token.isBlank()) return@LaunchedEffect
        // Poll the server every 30 seconds while the activity is started
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                val response = withContext(Dispatchers.IO) {
                    DriverSync.post(
                        context,
                        server,
                        token,
                        JSONObject().put("online", online).put("fcm_token", fcmToken)
                    )
                }
                // The result is dropped if the session changed during the request, or if the
                // online toggle now differs from the value this loop sent; `online` was captured
                // at launch, while currentOnline holds the latest value.
                if (DriverSession.matches(context, server, token) && currentOnline == online) {
                    val json = if (response.first) runCatching { JSONObject(response.second) }.getOrNull() else null
                    // All three keys must be present. If the request succeeded but the body is
                    // missing a key or does not parse, a generic message is shown; if the request
                    // failed, its second element is shown instead.
                    if (json == null || !json.has("ride") || !json.has("rides") || !json.has("events")) {
                        currentOnSyncStatus("Controle mislukt: " + if (response.first) "Onverwacht serverantwoord. Controleer pluginversie 1.4.5." else response.second)
                    } else {
                        currentOnActiveRide(json.optJSONObject("ride")?.let(::parseRide))
                        currentOnDriver(json.optJSONObject("driver"))
                        // A negative count is clamped to zero, so -3 becomes 0.
                        currentOnUnread(json.optInt("unread_messages", 0).coerceAtLeast(0))
                        val rideArray = json.optJSONArray("rides")
                        // Entries that are not objects, or that parseRide turns into null, are
                        // skipped.
                        val rides = (0 until (rideArray?.length() ?: 0)).mapNotNull { i -> rideArray?.optJSONObject(i)?.let(::parseRide) }
                        currentOnAvailableRides(rides)
                        DriverAlerts.showNewRides(context, token, rides)
                        // A missing or unrecognised status falls back to the offline label.
                        val status = when (json.optString("driver_status")) {
                            "available" -> "Online"
                            "busy" -> "Rit bezig"
                            else -> "Offline"
                        }
                        currentOnSyncStatus("$status | Bijgewerkt: " + DateFormat.getTimeInstance().format(Date()))
                        val eventArray = json.optJSONArray("events")
                        val loaded = (0 until (eventArray?.length() ?: 0)).mapNotNull { eventArray?.optJSONObject(it)?.let(::parseDriverCancellation) }
                        // The server may return the same events on every poll. Acknowledged ids
                        // are skipped and an id is never queued twice, but the alert is raised
                        // again on each poll until the event is acknowledged.
                        loaded.forEach { item ->
                            if (item.id !in acknowledged) {
                                if (events.none { it.id == item.id }) { events.add(item) }
                                DriverAlerts.show(context, token, item)
                            }
                        }
                    }
                }
                // The wait starts after processing, so the interval is 30 seconds plus the request
                // time. Stopping the activity cancels the wait.
                delay(30_000)
            }
        }
    }
    if (!loggedIn) return
    events.firstOrNull()?.let { event ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Rit geannuleerd") },
            text = {
                Column {
                    RideDetail("Klant", event.customerName)
                    RideDetail("Ophaalplaats", event.pickup)
                    Text("De klant heeft deze rit geannuleerd. Rijd niet verder naar de ophaalplaats.")
                    if (error.isNotBlank()) { Text(error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !acknowledging,
                    onClick = {
                        acknowledging = true
                        error = ""
                        scope.launch {
                            try {
                                val response = withContext(Dispatchers.IO) {
                                    apiPost(server, "/app/events/${event.id}/ack", token, JSONObject())
                                }
                                // If the session changed during the request, the result is
                                // ignored; the keyed state above resets for the new session
                                // anyway.
                                if (DriverSession.matches(context, server, token)) {
                                    if (response.first) {
                                        // Recording the id means the next poll skips this event
                                        // even if the server still returns it.
                                        acknowledged.add(event.id)
                                        events.removeAll { it.id == event.id }
                                        DriverAlerts.dismiss(context, token, event.id)
                                        currentOnMessage("Annulering bevestigd.")
                                    } else {
                                        error = "Bevestigen mislukt. Controleer uw verbinding en probeer opnieuw."
                                    }
                                }
                            } finally {
                                // The button is re-enabled on failure, on an exception or on
                                // cancellation, so a failed attempt can be retried.
                                acknowledging = false
                            }
                        }
                    }
                ) {
                    Text(if (acknowledging) "Bevestigen..." else "Begrepen")
                }
            }
        )
    }
}
