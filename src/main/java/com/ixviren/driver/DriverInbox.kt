/*
 * Builds two Compose screens for a driver: one loads a server config and turns configured URLs
 * into buttons that open web pages, the other shows a paged list of messages from the central
 * office that can be opened, marked read and deleted. Both run network calls on Dispatchers.IO
 * inside LaunchedEffect and restart them by bumping a reload counter that is one of the effect
 * keys. In the inbox, page loads and message actions take the same Mutex, so a fetch and a read or
 * delete post never overlap. The unread count returned by the server is passed up through onUnread
 * and, at zero, clears the central message alerts. Automatic polling runs only while the activity
 * is at least started.
 */
package com.ixviren.driver

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shows help text or a fare notice depending on the screen title, then one button per config key:
 * "fare_url" for the fare screen, otherwise the guide, privacy and terms URLs.
 */
@Composable
fun DriverLinks(server: String, screen: String) {
    val context = LocalContext.current
    // Keyed on server and screen, so switching either one drops the old config; loading and error
    // are not keyed.
    var config by remember(server, screen) { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var reload by remember { mutableStateOf(0) }
    LaunchedEffect(server, screen, reload) {
        loading = true
        error = ""
        val result = withContext(Dispatchers.IO) { fetchDriverConfig(server) }
        // The pair's first value selects the case: on success the second value is parsed as JSON,
        // otherwise it is shown as the error text and config keeps its earlier value.
        if (result.first) config = JSONObject(result.second) else error = result.second
        loading = false
    }
    Text(screen, style = MaterialTheme.typography.headlineSmall)
    if (screen == "Hulp en voorwaarden") {
        Text("Hulp nodig?", fontWeight = FontWeight.Bold)
        CentralContact(server, false)
        Text("Geen ritmeldingen? Controleer of u online bent en of meldingen, geluid en locatie voor VoorbeeldRit zijn toegestaan. Via Account kunt u het meldingsgeluid testen.")
    } else {
        Text("De berekende prijs is een indicatie. Bespreek de uiteindelijke ritprijs met de klant.")
    }
    if (loading) CircularProgressIndicator(Modifier.size(24.dp))
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    // Buttons appear only after a successful load, so after a failed refresh they stay hidden even
    // though config may still hold older URLs.
    if (!loading && error.isBlank()) {
        val links = if (screen == "Tariefindicatie") listOf("fare_url" to "Tariefindicatie openen")
        else listOf("guide_url" to "Chauffeurshandleiding openen", "privacy_url" to "Privacy", "terms_url" to "Gebruiksvoorwaarden")
        links.forEach { (key, label) ->
            val url = config?.optString(key).orEmpty()
            val enabled = Uri.parse(url).scheme in listOf("https", "http")
            // startActivity throws when no app can handle the intent; the failure becomes the
            // error text, which also hides the buttons until the next refresh.
            OutlinedButton({ runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.onFailure { error = "Geen browser beschikbaar om deze pagina te openen." } }, Modifier.fillMaxWidth(), enabled = enabled) { Text(label) }
            if (!enabled) Text("$label: pagina nog niet ingesteld door de centrale.", style = MaterialTheme.typography.bodySmall)
        }
    }
    TextButton({ reload += 1 }, enabled = !loading) { Text("Vernieuwen") }
}

/**
 * Lists central messages page by page and keeps the unread count in step with the server and the
 * caller.
 */
@Composable
fun DriverInbox(server: String, token: String, unread: Int, onUnread: (Int) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on server and token, so a new session starts with an empty list and the caller's
    // unread count.
    var items by remember(server, token) { mutableStateOf(emptyList<JSONObject>()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Kept apart from the load error, which the reload after a failed action clears.
    var actionError by remember { mutableStateOf("") }
    // Paging cursor: 0 asks for the first page; otherwise it is the id of the last message shown.
    var before by remember { mutableStateOf(0) }
    var reload by remember { mutableStateOf(0) }
    var hasMore by remember { mutableStateOf(false) }
    // selected is the id of the expanded message and confirmDelete the id awaiting deletion; 0
    // means none for both.
    var selected by remember { mutableStateOf(0) }
    var acting by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(0) }
    var currentUnread by remember(server, token) { mutableStateOf(unread) }
    val mutex = remember(server, token) { Mutex() }
    // These let the polling loop and the load effect read current values without being restarted
    // when the values change.
    val currentActing by rememberUpdatedState(acting)
    val currentLoading by rememberUpdatedState(loading)
    val currentBefore by rememberUpdatedState(before)
    val currentConfirmDelete by rememberUpdatedState(confirmDelete)
    val lifecycle = (context as ComponentActivity).lifecycle
    LaunchedEffect(server, token) {
        // Cancels the loop when the activity drops below STARTED and starts it again on return.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                delay(15_000)
                // Polls only when idle and on the first page, because a reload with cursor 0
                // replaces the list and would drop pages loaded with "more".
                if (!currentActing && !currentLoading && currentBefore == 0 && currentConfirmDelete == 0) reload += 1
            }
        }
    }
    LaunchedEffect(server, token, before, reload) {
        loading = true
        error = ""
        // Captured before suspending so the replace-or-append choice matches the cursor this
        // request used.
        val cursor = before
        mutex.withLock {
            val result = withContext(Dispatchers.IO) { fetchMessagesPage(server, cursor, token) }
            // Ignore the page if the session changed or a message action is running.
            if (!DriverSession.matches(context, server, token) || currentActing) return@withLock
            if (result.first) {
                val payload = JSONObject(result.second)
                val values = payload.optJSONArray("messages")
                // A missing "messages" array gives an empty page.
                val newItems = (0 until (values?.length() ?: 0)).map { values!!.getJSONObject(it) }
                // With cursor 0 the page replaces the list; with cursor 57 it is appended, and
                // distinctBy keeps the first object for any id already shown.
                items = if (cursor != 0) (items + newItems).distinctBy { it.optInt("id") } else newItems
                // Collapses the expanded message when it is no longer in the list.
                if (items.none { it.optInt("id") == selected }) selected = 0
                hasMore = payload.optBoolean("has_more")
                currentUnread = payload.optInt("unread")
                onUnread(currentUnread)
                if (currentUnread == 0) {
                    DriverAlerts.dismissCentralMessages(context, token)
                }
            } else error = result.second
        }
        loading = false
    }
    Text("Berichten", style = MaterialTheme.typography.headlineSmall)
    Text("$currentUnread ongelezen", style = MaterialTheme.typography.bodySmall)
    // Sets acting before launching so clicks are disabled at once; a success updates the list
    // locally without a refetch.
    fun mutate(id: Int, action: String) {
        acting = true
        actionError = ""
        scope.launch {
            mutex.withLock {
                val result = withContext(Dispatchers.IO) { postMessageAction(server, token, id, action) }
                if (!DriverSession.matches(context, server, token)) return@withLock
                if (result.first) {
                    currentUnread = JSONObject(result.second).optInt("unread")
                    onUnread(currentUnread)
                    DriverAlerts.dismissCentralMessage(context, token, id)
                    if (currentUnread == 0) DriverAlerts.dismissCentralMessages(context, token)
                    items = if (action == "delete") items.filter { it.optInt("id") != id }
                    else items.map { if (it.optInt("id") == id) JSONObject(it.toString()).put("read_at", "read") else it }
                } else {
                    actionError = result.second
                    // On failure the list is reloaded from the first page.
                    before = 0
                    reload += 1
                }
            }
            // Runs even when the session no longer matches, so the dialog always closes and clicks
            // are enabled again.
            acting = false
            confirmDelete = 0
        }
    }
    TextButton({ before = 0; reload += 1 }, enabled = !loading && !acting) { Text("Vernieuwen") }
    if (loading && items.isEmpty()) CircularProgressIndicator(Modifier.size(24.dp))
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    if (actionError.isNotBlank()) Text(actionError, color = MaterialTheme.colorScheme.error)
    if (!loading && items.isEmpty() && error.isBlank()) Text("Nog geen berichten van de centrale.")
    // Tapping unread message 12 sets selected to 12 and posts "read"; tapping it again collapses
    // it without posting.
    fun openAndRead(id: Int, unreadNow: Boolean) {
        selected = if (selected == id) 0 else id
        if (selected == id && unreadNow) mutate(id, "read")
    }
    items.forEach { item ->
        val id = item.optInt("id")
        // Ties each row's composition to its message id as the list grows or shrinks.
        key(id) {
            // Unread when read_at is absent, JSON null or blank.
            val unreadNow = item.isNull("read_at") || item.optString("read_at").isBlank()
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Column(modifier = Modifier.fillMaxWidth().clickable(enabled = !acting) { openAndRead(id, unreadNow) }) {
                    Text(item.optString("title"), fontWeight = FontWeight.Bold)
                    Text(item.optString("created_at"), style = MaterialTheme.typography.bodySmall)
                    if (unreadNow) Text("Nieuw", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                }
                if (selected == id) {
                    Text(item.optString("body"), modifier = Modifier.padding(vertical = 12.dp))
                    TextButton({ confirmDelete = id }, enabled = !acting) { Text("Verwijderen") }
                }
            }
            HorizontalDivider()
        }
    }
    // The last message id becomes the next cursor; a non-zero cursor also pauses polling until a
    // manual refresh.
    if (hasMore) TextButton({ before = items.last().optInt("id"); reload += 1 }, enabled = !loading && !acting && items.isNotEmpty()) { Text("Meer berichten laden") }
    // The dialog cannot be dismissed while an action is running.
    if (confirmDelete != 0) AlertDialog(
        onDismissRequest = { if (!acting) confirmDelete = 0 },
        confirmButton = { TextButton({ mutate(confirmDelete, "delete") }, enabled = !acting) { Text("Verwijderen") } },
        dismissButton = { TextButton({ confirmDelete = 0 }, enabled = !acting) { Text("Annuleren") } },
        title = { Text("Bericht verwijderen?") },
        text = { Text("Het bericht verdwijnt uit deze berichtenlijst.") },
    )
}
