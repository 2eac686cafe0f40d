/*
 * Drives MainActivity under Robolectric against a fresh driver-service stub for each test. It
 * covers the online switch and its DriverOnlineService, ride sync and its notifications, the
 * cancellation dialog, the trip meter and the customer report. Stub state is read through change,
 * which runs under the same lock as the stub's request handling. App state is read from prefs and
 * Robolectric shadows. Robolectric only records service starts and stops, so tests check those
 * intents and build a service by hand when they need its work.
 */
package com.ixviren.driver

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RidesTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val stub = demoStub()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @After fun stopStub() = stub.stop()

    /**
     * Reparses the first driver entry into a new object, so the test holds a snapshot rather than
     * the object the stub's handler thread keeps writing heartbeat fields into.
     */
    private fun driver() = stub.change { data -> JSONObject(data.getJSONArray("drivers").getJSONObject(0).toString()) }

    /**
     * Stamps both of the clocks Location carries with the moment of creation, so a later fix has a
     * later time only if the clock was moved in between.
     */
    private fun fix(provider: String, lat: Double, accuracy: Float = 5f) = Location(provider).apply {
        latitude = lat
        longitude = 5.1214
        this.accuracy = accuracy
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Flips the one toggleable node on the screen, the online switch. The status then reads busy
     * rather than available: the demo driver already has a ride assigned, and the stub's sync
     * answers busy for an online driver with an active ride.
     */
    private fun logInOnline() {
        compose.logIn(stub)
        compose.waitForText("Offline | Bijgewerkt:", substring = true)
        compose.onNode(isToggleable()).performClick()
        compose.waitForText("Rit bezig | Bijgewerkt:", substring = true)
    }

    @Test fun goingOnlineSendsHeartbeatsWithLocationAndOfflineStopsThem() {
        grantAll()
        logInOnline()
        assertTrue(prefs().getBoolean("online_intent", false))
        assertEquals(DriverOnlineService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Robolectric only records the start intent, so the service is created and started here to
        // post its foreground notification and send heartbeats. The nextStartedService call above
        // consumed that intent, so the check after resuming can only pass on a new start.
        val service = Robolectric.buildService(DriverOnlineService::class.java).create().startCommand(0, 1)
        assertEquals(40001, shadowOf(service.get()).lastForegroundNotificationId)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        compose.waitUntil(10_000) { driver().optBoolean("online") }
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52.0907))
        compose.waitForIdle()
        // The next heartbeat comes 20 s after the first.
        compose.waitUntil(30_000) { driver().has("lat") }
        assertEquals(52.0907, driver().getDouble("lat"), 1e-6)
        // Coming back to the app starts the service again while online_intent is set.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        assertEquals(DriverOnlineService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        compose.waitUntil(10_000) { !driver().optBoolean("online") }
        // A default of true makes this check fail when the key is missing, so the app must have
        // written false. The same holds for the checks in the next two tests.
        assertFalse(prefs().getBoolean("online_intent", true))
        assertEquals(DriverOnlineService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
    }

    @Test fun withoutLocationPermissionTheSwitchAsksForIt() {
        compose.logIn(stub)
        compose.waitForText("Offline | Bijgewerkt:", substring = true)
        compose.onNode(isToggleable()).performClick()
        compose.waitForText("Sta locatiegebruik toe om online te gaan.")
        assertFalse(prefs().getBoolean("online_intent", true))
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
    }

    @Test fun swipingTheAppAwayTakesTheDriverOffline() {
        grantAll()
        logInOnline()
        val service = Robolectric.buildService(DriverOnlineService::class.java).create().startCommand(0, 1)
        compose.waitUntil(10_000) { driver().optBoolean("online") }
        // Calls onTaskRemoved directly, as the system does when the app is swiped from recents.
        // That alone must clear online_intent and lead to an offline heartbeat.
        service.get().onTaskRemoved(null)
        assertFalse(prefs().getBoolean("online_intent", true))
        compose.waitUntil(10_000) { !driver().optBoolean("online") }
    }

    @Test fun syncShowsRidesNotifiesNewOnesOnceAndShowsARefusal() {
        grantAll()
        logInOnline()
        compose.onNodeWithText("Marieke Jansen", substring = true).assertExists()
        compose.onNodeWithText("Pieter Bakker", substring = true).assertExists()
        compose.waitUntil(5_000) { notifications.any { it.extras.getString("android.title") == "3 nieuwe ritaanvragen" } }
        val before = notifications.size
        stub.change { data -> data.getJSONArray("rides").put(JSONObject("""{"id":505,"offer_version":1,"pickup":"Neude 11, Utrecht","dropoff":"Damrak 12, Amsterdam","customer_name":"Eva Mulder","driver_id":0}""")) }
        // A new value in push_refresh_revision is what makes the app sync again here, since the
        // added ride only shows up after this write.
        prefs().edit().putInt("push_refresh_revision", 1).apply()
        compose.waitForText("Eva Mulder", substring = true)
        compose.waitUntil(5_000) { notifications.any { it.extras.getString("android.title") == "Nieuwe ritaanvraag" } }
        // The count is unchanged, so the notice for the single new ride took the place of an
        // earlier one instead of adding to them. The rides announced before got no second notice.
        assertEquals(before, notifications.size)
        // Clearing the stub's tokens ends every session. The next sync then gets a 401 carrying
        // the expired-session message, which the app shows after its own failed-check prefix.
        stub.change { data -> data.put("tokens", JSONObject()) }
        prefs().edit().putInt("push_refresh_revision", 2).apply()
        compose.waitForText("Controle mislukt: Uw sessie is verlopen. Log opnieuw in.")
    }

    @Test fun cancellationDialogAcknowledgesTheEvent() {
        grantAll()
        compose.logIn(stub)
        compose.waitForText("Rit geannuleerd")
        compose.onNodeWithText("Johan Smit", substring = true).assertExists()
        assertTrue(notifications.any { it.extras.getString("android.title") == "Rit geannuleerd door de klant" })
        // Takes the events array out and leaves an empty one, so the first ack finds nothing and
        // the stub answers 404. The app shows its own connection text and keeps the dialog.
        val event = stub.change { data -> data.remove("events").also { data.put("events", org.json.JSONArray()) } }
        compose.onNodeWithText("Begrepen").performClick()
        compose.waitForText("Bevestigen mislukt. Controleer uw verbinding en probeer opnieuw.")
        compose.onNodeWithText("Rit geannuleerd").assertExists()
        stub.change { data -> data.put("events", event) }
        compose.onNodeWithText("Begrepen").performClick()
        compose.waitForText("Annulering bevestigd.")
        compose.onNodeWithText("Rit geannuleerd").assertDoesNotExist()
        assertEquals(0, stub.change { data -> data.getJSONArray("events").length() })
        assertTrue(notifications.none { it.extras.getString("android.title") == "Rit geannuleerd door de klant" })
    }

    @Test fun tripMeterMeasuresTheActiveRide() {
        grantAll()
        compose.logIn(stub)
        compose.waitForText("Ritafstand meten")
        compose.onNodeWithText("Ritafstand meten").performClick()
        // The stored meter state pairs ride 501, the demo driver's active ride, with a tag derived
        // from the current token, and starts at zero meters.
        val session = PushEnvelope.sessionTag(prefs().getString("token", "")!!)
        assertEquals(TripMeterStore.State(501, session, 0.0), TripMeterStore.current(app))
        val service = Robolectric.buildService(TripMeterService::class.java).create().startCommand(0, 1)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.0900))
        // Moves Robolectric's clock 20 s on, so the second fix is stamped 20 s after the first.
        // The fixes are 0.002 degrees of latitude apart, about 0.002 × 111 195 m ≈ 222 m, shown as
        // 222 m. Over 20 s that is about 11 m/s, well under the 55 m/s jump limit seen in
        // TripDistanceAccumulatorTest.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 20_000)
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.0920))
        compose.waitForText("Ritafstand: 222 m")
        val ongoing = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(40002)
        assertEquals("Ritafstand: 222 m", ongoing.extras.getString("android.title"))
        compose.onNodeWithText("Meting stoppen").performClick()
        compose.waitForText("Gemeten ritafstand: 222 m")
        assertNull(TripMeterStore.current(app))
        service.destroy()
    }

    @Test fun tripMeterResumesOnlyTheSameSession() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // Stores a meter for ride 501 under session-a without any UI. resume must start the
        // service only when the tag it is given matches the stored one.
        TripMeterStore.start(app, 501, "session-a")
        TripMeterService.resume(app, "session-b")
        assertNull(shadowOf(app).nextStartedService)
        TripMeterService.resume(app, "session-a")
        assertEquals(TripMeterService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun customerReportChecksEachRuleThenReachesTheServer() {
        grantAll()
        compose.logIn(stub)
        compose.waitForText("Probleem met klant melden")
        compose.onNodeWithText("Probleem met klant melden").performClick()
        val send = compose.onNodeWithText("Melding versturen")
        send.performClick()
        compose.onNodeWithText("Kies eerst een reden.").assertExists()
        compose.onNodeWithText("Reden kiezen").performClick()
        compose.onNodeWithText("Klant niet aanwezig").performClick()
        val description = compose.onNode(hasSetTextAction() and hasText("Beschrijving"))
        // Eleven characters with the padding but five without it, so the 10-character rule must
        // count only the trimmed text.
        description.performTextReplacement("   kapot   ")
        send.performClick()
        compose.onNodeWithText("Beschrijf wat er is gebeurd in minimaal 10 tekens.").assertExists()
        description.performTextReplacement("Klant was na tien minuten niet op de ophaalplaats.")
        send.performClick()
        compose.onNodeWithText("Vink de verklaring aan voordat u verstuurt.").assertExists()
        // Limiting the match to toggleables inside a dialog leaves out the online switch on the
        // screen behind.
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        send.performClick()
        compose.waitForText("Melding verstuurd")
        // The stub keeps a report only when confirm is set and reason is non-blank, and it adds
        // the driver id. The app sent ride 501 and the code no_show for the reason picked.
        val report = stub.change { data -> data.getJSONArray("reports").getJSONObject(0) }
        assertEquals(501, report.getInt("ride_id"))
        assertEquals("no_show", report.getString("reason"))
    }
}
