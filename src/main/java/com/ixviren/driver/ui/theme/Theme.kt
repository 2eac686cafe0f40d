/*
 * Chooses the Material 3 color scheme and wraps content in MaterialTheme with the shared
 * Typography. When dynamicColor is true on Android 12 and later, the wallpaper-based palette wins.
 * Otherwise darkTheme picks the static dark or light scheme built from the Color.kt palette.
 */
package com.ixviren.driver.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

// Schemi colori statici, usati quando il colore dinamico è disattivato o non disponibile.
private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun IxvirenMotoristaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // Il colore dinamico di Android 12+ sostituisce gli schemi statici quando è attivo.
    val colorScheme = when {
        // The SDK check matters because the dynamic scheme functions need API 31; older devices
        // fall through to the static schemes even with dynamicColor set.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The composition's Context supplies the system palette that the dynamic schemes read.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // darkTheme defaults to the system setting, and false selects LightColorScheme.
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
