/*
 * Tests push handling end to end. A push is delivered straight to a Robolectric-built
 * DriverMessagingService, with a message envelope matching the logged-in session. The tests then
 * check the posted notification titles, the refresh counter in preferences, what the stub server
 * received and which screen the activity shows. Every test first logs in against the stub with all
 * permissions and no pending cancellation.
 */
package com.ixviren.driver

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val stub = demoStub()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(NotificationManager::class.java)
    /**
     * Created lazily on the first push, after the test has logged in.
     */
    private val service by lazy { Robolectric.buildService(DriverMessagingService::class.java).create().get() }

    @After fun stopStub() = stub.stop()

    /**
     * Notification titles are read from the standard title extra of every notification posted so
     * far.
     */
    private fun titles() = shadowOf(manager).allNotifications.map { it.extras.getString("android.title") }

    /** Does FCM's part: hands the service a push with the server's envelope. */
    private fun push(vararg data: Pair<String, String>, envelope: Map<String, String> = envelope()) =
        service.onMessageReceived(RemoteMessage.Builder("driver").setData(envelope + data).build())

    /**
     * Defaults to the current login. driver_id must equal the demo driver's id, and expires_at is
     * 300 seconds ahead, so the envelope passes PushEnvelope.accepts.
     */
    private fun envelope(token: String = prefs().getString("token", "")!!) = mapOf(
        "server" to (prefs().getString("server_url", "") ?: ""),
        "session" to PushEnvelope.sessionTag(token),
        "driver_id" to "7",
        "expires_at" to (System.currentTimeMillis() / 1000 + 300).toString()
    )

    @Test fun eachPushTypeAlertsOnceAndOnlyForItsOwnEnvelope() {
        compose.logInWithoutCancellation(stub)
        prefs().edit().putBoolean("online_intent", true).apply()
        // The second round repeats the same ids, so it must post nothing at all.
        for (again in listOf(false, true)) {
            manager.cancelAll()
            push("event_type" to "ride_offer", "ride_id" to "502", "offer_version" to "2")
            push("event_type" to "push_test", "push_id" to "p-1")
            push("event_type" to "central_message", "message_id" to "12")
            push("event_type" to "ride_cancelled_by_customer", "event_id" to "40", "ride_id" to "501")
            // Each alerts once per offer, push, message or cancellation.
            val expected = listOf("Nieuwe ritaanvraag", "Firebase-test ontvangen", "Bericht van de centrale", "Rit geannuleerd door de klant")
            assertEquals(if (again) emptySet() else expected.toSet(), titles().toSet())
        }
        // The offer and the cancellation each ask the screens to refresh.
        assertEquals(4, prefs().getInt("push_refresh_revision", 0))
        manager.cancelAll()
        val good = envelope()
        // Each case breaks exactly one field: another server, a wrong session tag, driver 8
        // instead of 7, and an expiry long past. Unique push ids ensure that only the envelope
        // check suppresses them.
        for (bad in listOf("server" to "https://andere.example", "session" to "x", "driver_id" to "8", "expires_at" to "1000")) {
            push("event_type" to "push_test", "push_id" to "p-${bad.first}", envelope = good + bad)
        }
        assertEquals(emptyList<String>(), titles())
    }

    @Test fun newFcmTokenAndRefreshPushReachTheServerAtOnce() {
        compose.logInWithoutCancellation(stub)
        service.onNewToken("fcm-token-2")
        stub.change { it.getJSONArray("rides").getJSONObject(0).put("customer_name", "Noor Hendriks") }
        push("event_type" to "ride_taken")
        // Idling the main looper on each poll runs work posted to the main thread. The wait ends
        // once the stub has stored the new FCM token.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); stub.change { it.getJSONArray("drivers").getJSONObject(0).optString("fcm_token") } == "fcm-token-2" }
        // The changed name appears only if the ride_taken push made the screens fetch again.
        compose.waitForText("Klant: Noor Hendriks")
    }

    @Test fun messageNotificationTapOpensBerichtenForThisSessionOnly() {
        compose.logInWithoutCancellation(stub)
        val launch = compose.activity.intent
        // Reflection is needed because onNewIntent is not public.
        val onNewIntent = MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        fun tap(token: String) {
            val intent = Intent(app, MainActivity::class.java).setAction("com.ixviren.driver.OPEN_MESSAGES")
                .putExtra("message_session", PushEnvelope.sessionTag(token))
            compose.runOnUiThread { onNewIntent.invoke(compose.activity, intent) }
            // ActivityScenario finds its activity again by the intent it launched it with.
            compose.activity.intent = launch
            compose.waitForIdle()
        }
        // A session tag from another token must be ignored, so the Ritten status line is still
        // shown.
        tap("an-earlier-token")
        compose.onNodeWithText("Offline | Bijgewerkt:", substring = true).assertExists()
        tap(prefs().getString("token", "")!!)
        // The current session's tag opens Berichten, whose unread count from the stub data is 4.
        compose.waitForText("4 ongelezen")
    }
}
