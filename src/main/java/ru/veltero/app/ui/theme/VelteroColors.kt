package ru.veltero.app.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Colour tokens of the app theme.
 */
data class VelteroColors(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val border: Color,
    val borderStrong: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val accent2: Color,
    /** Start and end anchors of the accent gradient. */
    val gradStart: Color,
    val gradEnd: Color,
    /** Ink rendered on a solid accent fill. */
    val onAccent: Color,
    val accentSoft: Color,
    val accentInk: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val switchOn: Color,
    val switchThumbOn: Color,
    val overlay: Color,
    val glass: Color,
    val shadowInk: Color,
    val isDark: Boolean,
) {
    /**
     * The accent gradient as a linear gradient from the top-left corner (0, 0)
     * to (w, h), running from gradStart to gradEnd.
     */
    fun accentGradient(w: Float, h: Float): Brush =
        Brush.linearGradient(listOf(gradStart, gradEnd), Offset(0f, 0f), Offset(w, h))
}
