/*
 * Shared helpers for the Robolectric Compose tests. They start a stub driver service from a JSON
 * file and reach the same preferences file the app uses. They grant permissions through
 * Robolectric's application shadow. They drive the login UI by the visible texts of its fields and
 * buttons. logInWithoutCancellation combines these in the order a test needs before it can use the
 * main screens.
 */
package com.ixviren.driver

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import driverservice.DriverServiceStub
import java.io.File
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf

/**
 * The file path is relative, so it resolves against the working directory of the test run.
 */
fun demoStub() = DriverServiceStub(File("stubs/driver-service.json"))

/**
 * Uses the same file name and mode as the app, so tests read and write the preferences the app
 * sees.
 */
fun prefs() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ixviren_driver", Context.MODE_PRIVATE)

fun grant(vararg permissions: String) =
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*permissions)

fun grantAll() = grant(
    Manifest.permission.POST_NOTIFICATIONS,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
)

/**
 * Polls the semantics tree for up to 10 seconds until at least one node shows the text.
 */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Sets the website address through "Website wijzigen". */
fun AndroidComposeTestRule<*, *>.setWebsite(address: String) {
    onNodeWithText("Website wijzigen").performClick()
    // Targets the editable field whose label is "Websiteadres" in the address dialog opened by the
    // click above.
    onNode(hasSetTextAction() and hasText("Websiteadres")).performTextReplacement(address)
    onNodeWithText("Opslaan").performClick()
}

/** Logs in through the login screen as the demo data's driver. */
fun AndroidComposeTestRule<*, *>.logIn(stub: DriverServiceStub, login: String = "sanne", password: String = "Taxi-2026", address: String = stub.address) {
    setWebsite(address)
    onNode(hasSetTextAction() and hasText("Gebruikersnaam of e-mail")).performTextReplacement(login)
    onNode(hasSetTextAction() and hasText("Wachtwoord")).performTextReplacement(password)
    onNodeWithText("Inloggen").performClick()
}

/** Logs in with every permission granted and no pending cancellation, whose dialog would cover the screens. */
fun AndroidComposeTestRule<*, *>.logInWithoutCancellation(stub: DriverServiceStub) {
    grantAll()
    // Clearing events before logging in means the first sync finds no cancellation to show.
    stub.change { it.put("events", JSONArray()) }
    logIn(stub)
    // Waits for a status line containing "Offline | Bijgewerkt:", which appears only on the
    // logged-in screens.
    waitForText("Offline | Bijgewerkt:", substring = true)
}
