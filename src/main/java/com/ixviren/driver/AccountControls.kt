/*
 * Composables for the account screen: icon buttons with tooltips, a password field whose text can
 * be shown or hidden, a dialog that edits and normalizes the server address, and a collapsible
 * form for changing the password. Platform drawables are turned into bitmaps by platformIcon,
 * which the tooltip button and the password field both use. The password form sends its request on
 * a worker thread and applies the answer on the main thread through runOnMain. It does so only
 * while DriverSession still matches the server and token that made the request.
 */
package com.ixviren.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import kotlin.concurrent.thread
import org.json.JSONObject

// Renders a platform drawable as a 24dp bitmap; falls back to a gray painter if it can't be loaded.
@Composable
private fun platformIcon(resource: Int): Painter {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    // The bitmap is rebuilt only when context, resource or density changes. runCatching also
    // catches the requireNotNull failure when getDrawable returns null, so a missing drawable
    // shows as gray.
    return remember(context, resource, density) {
        runCatching {
            val drawable = requireNotNull(ContextCompat.getDrawable(context, resource))
            // Stateful drawables draw their enabled look instead of the empty default state.
            drawable.state = intArrayOf(android.R.attr.state_enabled)
            // At density 2.75 this is 66 px. The floor of 1 keeps toBitmap from getting a zero
            // size.
            val size = (24 * density).toInt().coerceAtLeast(1)
            BitmapPainter(drawable.toBitmap(width = size, height = size).asImageBitmap())
        }.getOrElse { ColorPainter(Color.Gray) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToolIcon(resource: Int, label: String, onClick: () -> Unit) {
    // label serves both as tooltip text and as the icon's content description.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState()
    ) {
        IconButton(onClick) {
            Icon(
                platformIcon(resource),
                label,
                modifier = Modifier.size(24.dp)
            )
        }
    }
}

@Composable
fun PasswordField(value: String, onChange: (String) -> Unit, label: String) {
    // Each field starts hidden and keeps its own toggle.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value,
        onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = {
            IconButton({ visible = !visible }) {
                Icon(
                    platformIcon(android.R.drawable.ic_menu_view),
                    if (visible) "Wachtwoord verbergen" else "Wachtwoord tonen",
                    modifier = Modifier.size(24.dp),
                    tint = if (visible) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
        },
        visualTransformation = if (visible) {
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true
    )
}

@Composable
fun ServerDialog(server: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Because remember has no key, server is read only on first composition, and a later change to
    // it does not reset the field.
    var address by remember { mutableStateOf(server) }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({
                // normalize throws on bad input. Its message, or the fallback text, appears under
                // the field and the dialog stays open; onSave only ever gets a normalized address.
                try {
                    onSave(ServerAddress.normalize(address))
                } catch (e: Exception) {
                    error = e.message ?: "Ongeldig websiteadres."
                }
            }) { Text("Opslaan") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Annuleren") } },
        title = { Text("Website wijzigen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(address, { address = it }, label = { Text("Websiteadres") }, singleLine = true)
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
    )
}

@Composable
fun ChangePassword(server: String, token: String, onChanged: (String) -> Unit) {
    val context = LocalContext.current
    // Keyed on token, so a new token clears the three entries. error, loading and expanded are not
    // keyed and survive the change.
    var current by remember(token) { mutableStateOf("") }
    var next by remember(token) { mutableStateOf("") }
    var repeat by remember(token) { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var expanded by remember { mutableStateOf(false) }
    TextButton({ expanded = !expanded }) { Text("Wachtwoord wijzigen") }
    // The entries are remembered before this return, so collapsing the form keeps what was typed.
    if (!expanded) return
    PasswordField(current, { current = it }, "Huidig wachtwoord")
    PasswordField(next, { next = it }, "Nieuw wachtwoord")
    PasswordField(repeat, { repeat = it }, "Herhaal nieuw wachtwoord")
    Button(
        {
            // A 7-character password is rejected, and so are two 8-character passwords that
            // differ. An empty current password never gets here because the button stays disabled.
            if (next.length !in 8..128 || next != repeat) {
                error = "Gebruik 8 tot 128 tekens en twee gelijke nieuwe wachtwoorden."
                return@Button
            }
            loading = true
            val body = JSONObject()
                .put("current_password", current)
                .put("new_password", next)
            // The network call runs off the main thread. result.first marks success, and
            // result.second holds the response body or the error text.
            thread {
                val result = apiPost(
                    server,
                    "/app/password",
                    token,
                    body
                )
                // Compose state is written on the main thread.
                runOnMain(context) {
                    // loading is reset even when the answer is discarded, so the button becomes
                    // usable again.
                    loading = false
                    // Ignore the response if the session changed in the meantime.
                    if (!DriverSession.matches(context, server, token)) return@runOnMain
                    if (result.first) {
                        // On success the new app token from the response is handed to the caller.
                        onChanged(JSONObject(result.second).getString("app_token"))
                        expanded = false
                        error = ""
                    } else {
                        error = result.second
                    }
                }
            }
        },
        enabled = !loading && current.isNotEmpty() && next.isNotEmpty()
    ) {
        Text(if (loading) "Opslaan..." else "Wachtwoord opslaan")
    }
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
}
