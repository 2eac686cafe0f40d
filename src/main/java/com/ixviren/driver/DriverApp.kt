/*
 * Root UI of the driver app. It keeps login and online state in the "ixviren_driver" shared
 * preferences and mirrors them into Compose state. Without a token it shows only the login screen.
 * With a token it starts CancellationMonitor, whose callbacks fill the rides, status, unread count
 * and name shown by a drawer-driven set of screens. A preference listener carries changes made by
 * services and the push handler into the UI. Login and logout write the preferences first and then
 * change the token state, which switches what the next composition shows.
 */
package com.ixviren.driver

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun DriverApp(inboxRequest: Int) {
    val context = LocalContext.current
    // The same preferences file is used by the services and by LoginScreen, so every part reads
    // one source of login and online state.
    val prefs = remember { context.getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE) }
    // Read once when first composed; later changes arrive only through onServer from the login
    // screen's address dialog.
    var server by remember { mutableStateOf(prefs.getString("server_url", "") ?: "") }
    var token by remember { mutableStateOf(prefs.getString("token", "") ?: "") }
    var driverName by remember { mutableStateOf(prefs.getString("driver_name", "") ?: "") }
    // Seeded from the stored intent and kept in sync by the listener below, so a service that
    // turns the intent off also turns the switch off.
    var online by remember { mutableStateOf(prefs.getBoolean("online_intent", false)) }
    // A plain counter passed to CancellationMonitor; each write of push_refresh_revision bumps it,
    // and that is its only use here.
    var revision by remember { mutableStateOf(0) }
    // Holds one of the drawer labels; any value not named in the when below shows the Account
    // screen.
    var screen by remember { mutableStateOf("Ritten") }
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // The services and the push handler change these preferences; the screens follow them.
    DisposableEffect(prefs) {
        // The onDispose lambda keeps a reference to this listener, so it stays registered exactly
        // as long as the effect lives.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { changed, key ->
            when (key) {
                "push_refresh_revision" -> revision++
                "online_intent" -> online = changed.getBoolean(key, false)
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Keyed on the request number, so each new value from the activity switches to Berichten
    // again; 0 means no inbox request.
    LaunchedEffect(inboxRequest) {
        if (inboxRequest > 0) {
            screen = "Berichten"
            driverShellCloseDrawer(drawer)
        }
    }
    // Returning here skips everything below, so no monitor runs while logged out. LoginScreen has
    // already saved the token before its callback sets it.
    if (token.isBlank()) {
        LoginScreen(server, onServer = { server = it }) { newToken, name ->
            token = newToken
            driverName = name
        }
        return
    }
    // These are remembered per token, so logging in, logging out or changing the password starts
    // with zero unread, no rides and a fresh status line.
    var unread by remember(token) { mutableStateOf(0) }
    var activeRide by remember(token) { mutableStateOf<Ride?>(null) }
    var rides by remember(token) { mutableStateOf(emptyList<Ride>()) }
    var syncStatus by remember(token) { mutableStateOf("Status wordt opgehaald...") }
    var message by remember(token) { mutableStateOf("") }
    // The FCM token is re-read from preferences on every recomposition rather than kept in state.
    CancellationMonitor(
        server = server,
        loggedIn = true,
        token = token,
        online = online,
        fcmToken = prefs.getString("latest_fcm_token", "") ?: "",
        revision = revision,
        onActiveRide = { activeRide = it },
        onAvailableRides = { rides = it },
        onSyncStatus = { syncStatus = it },
        onMessage = { message = it },
        onDriver = { driver -> driver?.optString("name")?.takeIf { it.isNotBlank() }?.let { driverName = it } },
        onUnread = { unread = it }
    )
    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet {
                // The labels double as screen keys, so renaming one here also requires renaming it
                // in the when below.
                listOf("Ritten", "Berichten", "Geschiedenis", "Tariefindicatie", "Hulp en voorwaarden", "Account").forEach { item ->
                    NavigationDrawerItem(
                        label = { Text(item) },
                        selected = screen == item,
                        onClick = {
                            screen = item
                            scope.launch { driverShellCloseDrawer(drawer) }
                        },
                        badge = if (item == "Berichten" && unread > 0) ({ Text("$unread") }) else null
                    )
                }
            }
        }
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The drawer helper is launched in the remembered scope because a click handler
                // cannot call it directly.
                ToolIcon(android.R.drawable.ic_menu_sort_by_size, "Menu") { scope.launch { driverShellOpenDrawer(drawer) } }
                Text(screen, style = MaterialTheme.typography.titleLarge)
            }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // "Tariefindicatie" and "Hulp en voorwaarden" share one screen that receives the
                // label to tell them apart.
                when (screen) {
                    "Ritten" -> RidesScreen(server, token, online, syncStatus, message, activeRide, rides) { message = it }
                    "Berichten" -> DriverInbox(server, token, unread) { unread = it }
                    "Geschiedenis" -> DriverHistory(server, token)
                    "Tariefindicatie", "Hulp en voorwaarden" -> DriverLinks(server, screen)
                    else -> {
                        Text("Account", style = MaterialTheme.typography.headlineSmall)
                        Text("Ingelogd als $driverName")
                        // The new token is saved before the state changes; the state change in
                        // turn resets the token-keyed state above.
                        ChangePassword(server, token) { newToken ->
                            prefs.edit().putString("token", newToken).apply()
                            token = newToken
                        }
                        AlertControls()
                        Button({
                            // The server address is kept, and online_intent is written false
                            // rather than removed, so the listener also turns the switch off.
                            // Clearing token then makes the next composition show LoginScreen, and
                            // screen is reset so the next login starts on Ritten.
                            prefs.edit().remove("token").remove("driver_id").remove("driver_name")
                                .putBoolean("online_intent", false).apply()
                            DriverOnlineService.stop(context)
                            DriverAlerts.clearNotifications(context)
                            token = ""
                            driverName = ""
                            screen = "Ritten"
                        }) { Text("Uitloggen") }
                    }
                }
            }
        }
    }
}

/**
 * Collects login and password, posts them to /app/login without a token, and on success stores the
 * token, driver id and name before calling onLoggedIn. It also lets the driver change and persist
 * the website address.
 */
@Composable
private fun LoginScreen(server: String, onServer: (String) -> Unit, onLoggedIn: (String, String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var editServer by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Taxi Chauffeur", style = MaterialTheme.typography.headlineSmall)
        Text("Website: $server")
        TextButton({ editServer = true }) { Text("Website wijzigen") }
        OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = { Text("Gebruikersnaam of e-mail") }, singleLine = true)
        PasswordField(password, { password = it }, "Wachtwoord")
        Button(
            {
                // Setting loading disables the button through its enabled condition, so a second
                // tap cannot start a parallel login.
                loading = true
                error = ""
                scope.launch {
                    // Only the login is trimmed; the password is sent exactly as typed.
                    val body = JSONObject().put("login", login.trim()).put("password", password)
                    val result = withContext(Dispatchers.IO) { apiPost(server, "/app/login", "", body) }
                    loading = false
                    // The body is parsed only on success. A success with an unparseable body or no
                    // app_token gives "Onverwacht serverantwoord."; a failure shows the text from
                    // apiPost.
                    val json = if (result.first) runCatching { JSONObject(result.second) }.getOrNull() else null
                    val newToken = json?.optString("app_token").orEmpty()
                    if (newToken.isBlank()) {
                        error = if (result.first) "Onverwacht serverantwoord." else result.second
                        return@launch
                    }
                    val driver = json?.optJSONObject("driver")
                    val name = driver?.optString("name").orEmpty()
                    // Missing driver data is stored as id 0 and an empty name. For example,
                    // {"app_token":"t","driver":{"id":7,"name":"A"}} stores "t", 7 and "A".
                    context.getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE).edit()
                        .putString("token", newToken)
                        .putInt("driver_id", driver?.optInt("id") ?: 0)
                        .putString("driver_name", name)
                        .apply()
                    onLoggedIn(newToken, name)
                }
            },
            Modifier.fillMaxWidth(),
            enabled = !loading && login.isNotBlank() && password.isNotEmpty()
        ) { Text(if (loading) "Inloggen..." else "Inloggen") }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    }
    // The chosen address is persisted before onServer updates the caller's state, so a restart
    // keeps it.
    if (editServer) ServerDialog(server, { editServer = false }) {
        context.getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE).edit().putString("server_url", it).apply()
        onServer(it)
        editServer = false
    }
}

/**
 * Shows the online switch, the sync status, the active ride card with trip distance measuring and
 * the list of available rides. Every value comes from DriverApp, and only messages flow back
 * through onMessage.
 */
@Composable
private fun RidesScreen(
    server: String,
    token: String,
    online: Boolean,
    syncStatus: String,
    message: String,
    activeRide: Ride?,
    rides: List<Ride>,
    onMessage: (String) -> Unit
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Online", Modifier.padding(end = 8.dp))
        // The intent is written first, so the stored online_intent always follows the switch
        // before the service is started or stopped.
        Switch(online, { on ->
            prefs.edit().putBoolean("online_intent", on).apply()
            if (!on) {
                DriverOnlineService.stop(context)
                return@Switch
            }
            // start returns null on success, which keeps the intent; any returned text is treated
            // as an error.
            val error = DriverOnlineService.start(context) ?: return@Switch
            // Writing false makes DriverApp's listener turn the switch back off, and the error is
            // shown as the message.
            prefs.edit().putBoolean("online_intent", false).apply()
            onMessage(error)
            if (!DriverOnlineService.hasLocation(context)) ActivityCompat.requestPermissions(
                context as ComponentActivity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                2003
            )
        })
    }
    Text(syncStatus, style = MaterialTheme.typography.bodySmall)
    if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.primary)
    // State remembered inside this block lives only while an active ride is shown.
    activeRide?.let { ride ->
        var meter by remember { mutableStateOf(TripMeterStore.current(context)) }
        // TripMeterService writes each new distance to the store; the card follows it.
        DisposableEffect(Unit) {
            val store = TripMeterStore.prefs(context)
            // Any key change in the trip meter store re-reads the whole current meter value.
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> meter = TripMeterStore.current(context) }
            store.registerOnSharedPreferenceChangeListener(listener)
            onDispose { store.unregisterOnSharedPreferenceChangeListener(listener) }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Actieve rit", fontWeight = FontWeight.Bold)
                RideDetail("Klant", ride.customerName)
                RideDetail("Ophaalplaats", ride.pickup)
                RideDetail("Bestemming", ride.dropoff)
                // A stored measurement counts only for this ride; one left from another ride id
                // shows the start button instead.
                val measured = meter?.takeIf { it.rideId == ride.id }
                if (measured != null) {
                    Text("Ritafstand: ${TripMeterStore.format(measured.meters)}")
                    OutlinedButton({
                        // stop yields the measured distance or null, which is shown as 0.0
                        // formatted.
                        onMessage("Gemeten ritafstand: ${TripMeterStore.format(TripMeterService.stop(context) ?: 0.0)}")
                    }) { Text("Meting stoppen") }
                } else {
                    OutlinedButton({
                        // start returns an error text or null; only an error is passed on as a
                        // message.
                        TripMeterService.start(context, ride.id, PushEnvelope.sessionTag(token))?.let(onMessage)
                    }) { Text("Ritafstand meten") }
                }
                DriverCustomerReport(server, token, ride.id, ride.customerName)
            }
        }
    }
    Text("Beschikbare ritten", fontWeight = FontWeight.Bold)
    if (rides.isEmpty()) Text("Geen beschikbare ritten.")
    rides.forEach { ride ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                RideDetail("Ophaalplaats", ride.pickup)
                RideDetail("Bestemming", ride.dropoff)
                RideDetail("Klant", ride.customerName)
            }
        }
    }
}

/**
 * Loads the driver's ride history page by page and lets the driver select rows and hide them after
 * a confirmation. Page, selection and the other state holders are passed whole to
 * deleteSelectedHistory, which is why they are kept as state objects rather than delegated
 * variables.
 */
@Composable
private fun DriverHistory(server: String, token: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on server and token, so another session restarts at page 1 with an empty selection.
    val page = remember(server, token) { mutableStateOf(1) }
    val revision = remember { mutableStateOf(0) }
    val selected = remember(server, token) { mutableStateOf(emptySet<String>()) }
    val error = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    var items by remember(server, token) { mutableStateOf(emptyList<JSONObject>()) }
    var hasMore by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    // Reruns when the page grows or revision is bumped, for example by deleteSelectedHistory.
    LaunchedEffect(server, token, page.value, revision.value) {
        loading = true
        error.value = ""
        // Captures the page before the blocking call, so the replace-or-append decision uses the
        // page that was requested.
        val current = page.value
        val result = withContext(Dispatchers.IO) { fetchHistoryPage(server, current, token) }
        // The result is dropped unless DriverSession.matches accepts this server and token, and
        // loading is cleared either way.
        if (DriverSession.matches(context, server, token)) {
            if (result.first) {
                val payload = JSONObject(result.second)
                val values = payload.optJSONArray("items")
                // A payload without items yields an empty list. For example, page 1 with 20 items
                // and has_more true shows 20 rows and the load button, and page 2 then appends its
                // rows.
                val newItems = (0 until (values?.length() ?: 0)).map { values!!.getJSONObject(it) }
                // Page 1 replaces the list; later pages are appended.
                items = if (current == 1) newItems else items + newItems
                hasMore = payload.optBoolean("has_more")
            } else error.value = result.second
        }
        loading = false
    }
    Text("Geschiedenis", style = MaterialTheme.typography.headlineSmall)
    if (!loading && items.isEmpty() && error.value.isBlank()) Text("Nog geen ritten in de geschiedenis.")
    items.forEach { item ->
        val key = item.optString("key")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = key in selected.value,
                onCheckedChange = { selected.value = if (it) selected.value + key else selected.value - key },
                enabled = !deleting.value
            )
            Column {
                Text(item.optString("date"), style = MaterialTheme.typography.bodySmall)
                Text("${item.optString("pickup")} naar ${item.optString("dropoff")}")
            }
        }
    }
    // Disabled while a page loads, so a page number cannot be skipped before the previous page
    // arrives.
    if (hasMore) TextButton({ page.value += 1 }, enabled = !loading) { Text("Meer ritten laden") }
    Button({ confirmDelete.value = true }, enabled = selected.value.isNotEmpty() && !deleting.value) { Text("Selectie verbergen") }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    if (confirmDelete.value) AlertDialog(
        onDismissRequest = { if (!deleting.value) confirmDelete.value = false },
        confirmButton = {
            TextButton({
                deleting.value = true
                scope.launch {
                    // The selection is copied to a list at the moment of the tap, so later
                    // checkbox changes do not alter the request.
                    deleteSelectedHistory(context, server, token, selected.value.toList(), selected, page, revision, error, deleting, confirmDelete)
                }
            }, enabled = !deleting.value) { Text("Verbergen") }
        },
        dismissButton = { TextButton({ confirmDelete.value = false }, enabled = !deleting.value) { Text("Annuleren") } },
        title = { Text("Ritten verbergen?") },
        text = { Text("${selected.value.size} geselecteerde ritten verdwijnen uit uw geschiedenis.") },
    )
}

/**
 * Sends a test alert on demand and shows the result together with any alert problem DriverAlerts
 * reports.
 */
@Composable
private fun AlertControls() {
    val context = LocalContext.current
    var answer by remember { mutableStateOf("") }
    // Recomputed only when answer changes, that is after each test, not on every recomposition.
    val problem = remember(answer) { DriverAlerts.problem(context) }
    OutlinedButton({ answer = DriverAlerts.test(context) }) { Text("Testmelding") }
    if (answer.isNotBlank()) Text(answer)
    // The problem text is hidden when it equals the test answer, so the same text is not shown
    // twice.
    if (problem.isNotBlank() && problem != answer) Text(problem, color = MaterialTheme.colorScheme.error)
}
