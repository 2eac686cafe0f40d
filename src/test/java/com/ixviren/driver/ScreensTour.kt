/*
 * Logs in against the demo stub and confirms the opening cancellation dialog. It then visits each
 * main screen through the menu, waits for a text expected there and saves a PNG of the window into
 * target/screens. Native graphics mode makes Robolectric draw real pixels, which PixelCopy needs
 * to copy.
 */
package com.ixviren.driver

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run command (mvn test -Dtest=ScreensTour), not part of the test run: the app against
 * the driver-service replacement, as a driver uses it, with a screenshot of each main screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTour {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun tour() {
        val stub = demoStub()
        grantAll()
        compose.logIn(stub)
        // Confirming the demo data's cancellation dialog is why the Ritten screen then shows the
        // confirmation text.
        compose.waitForText("Begrepen")
        compose.onNodeWithText("Begrepen").performClick()
        val screens = linkedMapOf(
            "Ritten" to "Annulering bevestigd.",
            "Berichten" to "Bericht 12 van de centrale",
            "Geschiedenis" to "Meer ritten laden",
            "Tariefindicatie" to "Tariefindicatie openen",
            "Hulp en voorwaarden" to "Chauffeurshandleiding openen",
            "Account" to "Ingelogd als Sanne de Vries",
        )
        val folder = File("target/screens").apply { mkdirs() }
        // The first entry is the screen already open after login, so only later entries go through
        // the menu.
        screens.entries.forEachIndexed { index, (screen, shows) ->
            if (index > 0) {
                compose.onNodeWithContentDescription("Menu").performClick()
                compose.onNode(hasText(screen) and hasClickAction()).performClick()
            }
            compose.waitForText(shows)
            compose.waitForIdle()
            // Numbered from 1, with spaces turned into dashes: index 4 gives
            // 5-Hulp-en-voorwaarden.png.
            val file = File(folder, "${index + 1}-${screen.replace(' ', '-')}.png")
            shoot(file)
            println("Screenshot of $screen: ${file.absolutePath}")
        }
        stub.stop()
    }

    private fun shoot(file: File) {
        val window = compose.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // -1 marks a callback that never ran. PixelCopy posts its result to the main looper, which
        // Robolectric keeps paused, so idle runs the callback before the check.
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
