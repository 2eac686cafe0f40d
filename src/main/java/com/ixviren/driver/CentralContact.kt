/*
 * Shows the dispatch centre's phone and e-mail, taken from the server's public app configuration,
 * as buttons that open the dialer or a mail app. The configuration is fetched once per server
 * value on the IO dispatcher, and the parsed JSON or the error text is kept in state that is
 * remembered per server. A button appears only when its value is non-blank. Failures from fetching
 * or from starting an app go to the same error text below the buttons.
 */
package com.ixviren.driver

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun CentralContact(server: String, heading: Boolean) {
    val context = LocalContext.current
    // Keyed on server, so a new address clears the old configuration and error before the effect
    // refetches.
    var config by remember(server) { mutableStateOf<JSONObject?>(null) }
    var error by remember(server) { mutableStateOf("") }
    LaunchedEffect(server) {
        // The fetch is a blocking HTTP call, so it runs on the IO dispatcher; the effect restarts
        // whenever server changes.
        val result = withContext(Dispatchers.IO) { fetchCentralContact(server) }
        if (result.first) config = JSONObject(result.second) else error = result.second
    }
    if (heading) Text("Contact met de centrale", fontWeight = FontWeight.Bold)
    // optString gives an empty string for a missing key, so a configuration without central_phone
    // simply shows no call button.
    val phone = config?.optString("central_phone").orEmpty()
    val email = config?.optString("central_email").orEmpty()
    // No app to dial or write with becomes a message instead of a crash.
    fun open(intent: Intent) {
        runCatching { context.startActivity(intent) }.onFailure { error = "Geen app beschikbaar om dit te openen." }
    }
    if (phone.isNotBlank()) OutlinedButton({ open(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }, Modifier.fillMaxWidth()) { Text("Bel de centrale: $phone") }
    if (email.isNotBlank()) OutlinedButton({ open(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) }, Modifier.fillMaxWidth()) { Text("Mail de centrale: $email") }
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
}
