package ru.veltero.app.ui.theme

import androidx.compose.ui.text.font.FontFamily

/**
 * Font families used by the app theme.
 */
class VelteroFonts(
    val onest: FontFamily,
    val exo2: FontFamily,
    val michroma: FontFamily,
    val mono: FontFamily,
)
