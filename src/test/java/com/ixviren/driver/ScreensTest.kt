/*
 * Walks the menu screens of MainActivity against a driver-service stub made fresh for each test.
 * It covers the paged inbox with read, delete and a withdrawn message, the paged ride history with
 * hiding, the links taken from the central's config, and the account screen's password change,
 * alert test and logout. Navigation goes through open. Stub state is read through change, and app
 * state through prefs and Robolectric shadows. The page counts follow the stub's ten-item pages.
 */
package com.ixviren.driver

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val stub = demoStub()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun stopStub() = stub.stop()

    /**
     * Matches only the clickable menu entry, not other nodes with the same text. waitForIdle lets
     * the chosen screen compose before the caller looks at it.
     */
    private fun open(screen: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNode(hasText(screen) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    /**
     * Deep copies of the messages taken under the stub's lock, so filtering them and writing them
     * back never touches the live objects the stub serves from.
     */
    private fun messages() = stub.change { data ->
        (0 until data.getJSONArray("messages").length()).map { JSONObject(data.getJSONArray("messages").getJSONObject(it).toString()) }
    }

    @Test fun inboxPagesReadsAndDeletesMessages() {
        compose.logInWithoutCancellation(stub)
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("4").assertExists()
        compose.onNodeWithText("Berichten").performClick()
        compose.waitForText("4 ongelezen")
        // The stub serves messages by id from high to low, ten per page. The first page reaches
        // down to message 3, and message 1 only comes with the next page, which the stub fills
        // with ids below before.
        compose.waitForText("Bericht 3 van de centrale")
        compose.onNodeWithText("Meer berichten laden").performScrollTo().performClick()
        compose.waitForText("Bericht 1 van de centrale")
        // Opening a message makes the stub set its read_at, which drops the unread count from 4 to
        // 3.
        compose.onNodeWithText("Bericht 12 van de centrale").performScrollTo().performClick()
        compose.waitForText("3 ongelezen")
        assertFalse(messages().first { it.getInt("id") == 12 }.isNull("read_at"))
        compose.onNodeWithText("Verwijderen").performClick()
        compose.onNode(hasText("Verwijderen") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { messages().none { it.getInt("id") == 12 } }
        compose.onNodeWithText("Bericht 12 van de centrale").assertDoesNotExist()
        // A message the central withdrew meanwhile: the action fails with its text, the list reloads.
        stub.change { data -> data.put("messages", JSONArray(messages().filter { it.getInt("id") != 11 })) }
        // The stub looks the id up among this driver's messages, so message 11 now gets a 404.
        compose.onNodeWithText("Bericht 11 van de centrale").performScrollTo().performClick()
        compose.waitForText("Dit bericht is ingetrokken of verwijderd. De inbox wordt vernieuwd.")
        // Counting matches lets the wait poll without an assertion failing while the reloaded list
        // still holds the row.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Bericht 11 van de centrale").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun historyPagesAndHidesSelectedRides() {
        compose.logInWithoutCancellation(stub)
        open("Geschiedenis")
        compose.waitForText("Meer ritten laden")
        compose.onNodeWithText("Meer ritten laden").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 14 }
        val boxes = compose.onAllNodes(isToggleable())
        boxes[1].performScrollTo().performClick()
        boxes[2].performScrollTo().performClick()
        compose.onNodeWithText("Selectie verbergen").performScrollTo().performClick()
        compose.onNodeWithText("Verbergen").performClick()
        // The stub drops the hidden keys for this driver, taking the history array from 14 entries
        // to 12.
        compose.waitUntil(10_000) { stub.change { it.getJSONArray("history").length() } == 12 }
        // The app reloads from page 1, which shows ten of the twelve rides. Since 12 > 1 × 10, the
        // stub still reports has_more.
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 10 }
        compose.onNodeWithText("Meer ritten laden").assertExists()
    }

    @Test fun linksOpenAndMissingOnesAreDisabled() {
        compose.logInWithoutCancellation(stub)
        open("Tariefindicatie")
        // Link targets come from the stub's config, which GET /app/config returns without a token.
        compose.waitForText("Tariefindicatie openen")
        compose.onNodeWithText("Tariefindicatie openen").performClick()
        // nextStartedActivity consumes the recorded intent, so each check below sees the intent
        // from the click just before it.
        assertEquals("https://centrale.example/tarieven", shadowOf(app).nextStartedActivity.dataString)
        open("Hulp en voorwaarden")
        compose.waitForText("Gebruiksvoorwaarden: pagina nog niet ingesteld door de centrale.")
        compose.onNodeWithText("Gebruiksvoorwaarden").assertIsNotEnabled()
        compose.waitForText("Bel de centrale", substring = true)
        compose.onNodeWithText("Bel de centrale: +31 30 123 4567").performScrollTo().performClick()
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
        compose.onNodeWithText("Mail de centrale: centrale@centrale.example").performScrollTo().performClick()
        assertEquals("mailto:centrale@centrale.example", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun accountChangesPasswordTestsAlertsAndLogsOut() {
        compose.logInWithoutCancellation(stub)
        open("Account")
        compose.onNodeWithText("Ingelogd als Sanne de Vries").assertExists()
        compose.onNodeWithText("Wachtwoord wijzigen").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Huidig wachtwoord")).performTextReplacement("Taxi-2026")
        compose.onNode(hasSetTextAction() and hasText("Nieuw wachtwoord")).performTextReplacement("kort")
        compose.onNode(hasSetTextAction() and hasText("Herhaal nieuw wachtwoord")).performTextReplacement("kort")
        compose.onNodeWithText("Wachtwoord opslaan").performScrollTo().performClick()
        compose.onNodeWithText("Gebruik 8 tot 128 tekens en twee gelijke nieuwe wachtwoorden.").assertExists()
        compose.onNode(hasSetTextAction() and hasText("Nieuw wachtwoord")).performTextReplacement("Nieuw-wachtwoord-1")
        compose.onNode(hasSetTextAction() and hasText("Herhaal nieuw wachtwoord")).performTextReplacement("Nieuw-wachtwoord-1")
        val oldToken = prefs().getString("token", "")!!
        compose.onNodeWithText("Wachtwoord opslaan").performScrollTo().performClick()
        // Idling the main looper on each poll runs the app's queued work, so the token from the
        // answer can be stored. The stub drops the bearer the change was sent with and issues a
        // new token.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); prefs().getString("token", "") != oldToken }
        val server = stub.address
        // The old token is gone from the stub's tokens, so it is refused, while the stored new one
        // is accepted.
        assertFalse(apiGet(server, "/app/messages?before=0", oldToken).first)
        assertTrue(apiGet(server, "/app/messages?before=0", prefs().getString("token", "")!!).first)
        compose.onNodeWithText("De telefoon staat stil of het meldingsvolume staat op nul.").assertExists()
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        compose.onNodeWithText("Testmelding").performScrollTo().performClick()
        compose.waitForText("Testmelding verstuurd", substring = true)
        // Logout returns to the login screen, known by its website button. It must clear the
        // session, stop the online service and remove every notification.
        compose.onNodeWithText("Uitloggen").performScrollTo().performClick()
        compose.waitForText("Website wijzigen")
        assertEquals("", prefs().getString("token", ""))
        assertEquals(0, prefs().getInt("driver_id", 0))
        assertEquals(DriverOnlineService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
