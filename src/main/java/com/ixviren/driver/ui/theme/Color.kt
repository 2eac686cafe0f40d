package com.ixviren.driver.ui.theme

import androidx.compose.ui.graphics.Color

// Palette di fallback usata quando i colori dinamici di Material You non sono disponibili (Android < 12).
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

/**
 * Darker tones for the light scheme; the 80 tones feed the dark one.
 */
val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)
