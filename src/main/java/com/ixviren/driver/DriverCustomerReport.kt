/*
 * Shows a text button that opens a dialog in which a driver reports a customer for one ride, by
 * picking a reason from a fixed list, writing a description and ticking a truthfulness statement.
 * Clicking submit checks these locally, then posts them as JSON through apiPost on a background
 * thread and applies the outcome on the main thread through runOnMain. While a request is pending,
 * the inputs, the buttons and dismissal are blocked. After a success, the trigger button is
 * disabled and relabelled.
 */
package com.ixviren.driver

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.concurrent.thread
import org.json.JSONObject

@Composable
fun DriverCustomerReport(server: String, token: String, rideId: Int, customerName: String) {
    val context = LocalContext.current
    // A linkedMapOf keeps insertion order, so the dropdown lists reasons in this order. The keys
    // are what gets sent to the server, while the Dutch labels are only displayed. This map is not
    // keyed on rideId and stays the same across rides.
    val reasons = remember {
        linkedMapOf(
            "no_show" to "Klant niet aanwezig",
            "wrong_location" to "Verkeerde ophaallocatie",
            "conduct" to "Ongepast gedrag",
            "fare" to "Probleem met betaling of ritprijs",
            "other" to "Anders"
        )
    }
    // Every piece of dialog state is keyed on rideId, so a new ride starts fresh. For example, a
    // report already sent for ride 5 does not disable the button for ride 6.
    var open by remember(rideId) { mutableStateOf(false) }
    var expanded by remember(rideId) { mutableStateOf(false) }
    var reason by remember(rideId) { mutableStateOf("") }
    var description by remember(rideId) { mutableStateOf("") }
    var confirmed by remember(rideId) { mutableStateOf(false) }
    var pending by remember(rideId) { mutableStateOf(false) }
    var sent by remember(rideId) { mutableStateOf(false) }
    var error by remember(rideId) { mutableStateOf("") }

    // Disabling the button while pending or after sent allows at most one report per ride for as
    // long as this state is remembered.
    TextButton(onClick = { open = true }, enabled = !pending && !sent) {
        Text(if (sent) "Melding verstuurd" else "Probleem met klant melden")
    }

    if (open) {
        // Back presses and outside taps are ignored while a request runs, so the dialog stays open
        // to show a possible error.
        AlertDialog(
            onDismissRequest = { if (!pending) open = false },
            modifier = Modifier.imePadding(),
            title = { Text("Klant melden") },
            text = {
                Column(
                    modifier = Modifier
                        .widthIn(max = 420.dp)
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text("Rit met $customerName")
                    // The empty initial reason is not a map key, so the button shows the prompt
                    // until a reason is chosen.
                    OutlinedButton(
                        onClick = { expanded = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !pending
                    ) { Text(reasons[reason] ?: "Reden kiezen") }
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        reasons.forEach { (key, label) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = {
                                reason = key
                                expanded = false
                                error = ""
                            })
                        }
                    }
                    // Any edit that would make the text longer than 3000 characters is rejected as
                    // a whole. A paste that would cross the limit leaves the text unchanged rather
                    // than truncating it.
                    OutlinedTextField(
                        value = description,
                        onValueChange = {
                            if (it.length <= 3000) {
                                description = it
                                // Clearing the error on each edit hides a validation message that
                                // no longer applies.
                                error = ""
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !pending,
                        label = { Text("Beschrijving") },
                        maxLines = 6,
                        minLines = 3
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = confirmed,
                            onCheckedChange = {
                                confirmed = it
                                error = ""
                            },
                            enabled = !pending
                        )
                        Text(
                            "Ik verklaar dat mijn melding naar waarheid is ingevuld.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    if (error.isNotBlank()) {
                        Text(error, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = !pending,
                    onClick = {
                        error = when {
                            // Only the first failing check is reported. For example, with a reason
                            // chosen and description "  te kort ", the trimmed length is 7, which
                            // is below 10, so this message shows even if the box is unticked.
                            reason.isBlank() -> "Kies eerst een reden."
                            description.trim().length < 10 -> "Beschrijf wat er is gebeurd in minimaal 10 tekens."
                            !confirmed -> "Vink de verklaring aan voordat u verstuurt."
                            else -> ""
                        }
                        if (error.isNotBlank()) return@Button
                        pending = true
                        val body = JSONObject()
                            .put("ride_id", rideId)
                            .put("reason", reason)
                            .put("description", description.trim())
                            .put("confirm", true)
                        thread {
                            // This network call runs off the main thread. Its result is read as a
                            // pair: a success flag first and a message second.
                            val result = apiPost(server, "/app/report/customer", token, body)
                            runOnMain(context) {
                                // Pending is cleared before the session check, so the inputs
                                // unlock even when the result is then discarded.
                                pending = false
                                // If the session no longer matches this server and token, the
                                // result is ignored and neither sent nor error changes.
                                if (!DriverSession.matches(context, server, token)) return@runOnMain
                                // On success the dialog closes and sent is set. On failure the
                                // dialog stays open and shows the returned message, so the driver
                                // can retry.
                                if (result.first) {
                                    sent = true
                                    open = false
                                } else {
                                    error = result.second
                                }
                            }
                        }
                    }
                ) { Text(if (pending) "Versturen..." else "Melding versturen") }
            },
            dismissButton = {
                TextButton(enabled = !pending, onClick = { open = false }) { Text("Annuleren") }
            }
        )
    }
}
