/*
 * Covers the app's first start and the login form, against a stub made fresh for each test. It
 * checks the default website, the notification channels made at launch, website validation and
 * normalising, a refused login, and a login that stores the driver's session. Websites are set
 * through setWebsite and logins go through logIn; results are read from the screen and from prefs.
 */
package com.ixviren.driver

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import driverservice.DriverServiceStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val stub: DriverServiceStub = demoStub()

    @After fun stopStub() = stub.stop()

    @Test fun startShowsLoginScreenAndCreatesChannels() {
        compose.onNodeWithText("Website: https://driver-service.example").assertExists()
        compose.onNodeWithText("Website wijzigen").assertExists()
        compose.onNodeWithText("Gebruikersnaam of e-mail").assertExists()
        compose.onNodeWithText("Wachtwoord").assertExists()
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        // Exactly these three channel ids exist before any login.
        assertEquals(
            setOf("ride_cancellations_v1", "ride_requests_v1", "central_messages_v1"),
            manager.notificationChannels.map { it.id }.toSet()
        )
        assertTrue(prefs().getBoolean("notification_permission_requested", false))
    }

    @Test fun invalidWebsiteIsRefusedAndAValidOneIsUsedForTheLogin() {
        // A non-web scheme is refused, while a bare host is accepted with https put in front.
        compose.setWebsite("ftp://centrale.example")
        compose.onNodeWithText("Ongeldig websiteadres", substring = true).assertExists()
        compose.onNodeWithText("Annuleren").performClick()
        compose.setWebsite("centrale.example")
        compose.onNodeWithText("Website: https://centrale.example").assertExists()
        // Spaces around the address and its trailing slash are trimmed, so the login reaches the
        // stub. The wrong password gets the stub's 403 invalid_login message, and no token is
        // stored.
        compose.logIn(stub, password = "fout", address = " ${stub.address}/ ")
        compose.onNodeWithText("Website: ${stub.address}").assertExists()
        compose.waitForText("Onjuiste gebruikersnaam of wachtwoord.")
        assertEquals("", prefs().getString("token", ""))
    }

    @Test fun loginStoresTheSessionAndShowsRitten() {
        compose.logIn(stub)
        compose.waitForText("Offline | Bijgewerkt:", substring = true)
        // Id and name come from the stub's login answer; 7 is the demo driver's id.
        assertEquals(7, prefs().getInt("driver_id", 0))
        assertEquals("Sanne de Vries", prefs().getString("driver_name", ""))
        assertTrue(prefs().getString("token", "")!!.isNotBlank())
        compose.onNodeWithText("Marieke Jansen", substring = true).assertExists()
    }
}
