package ru.veltero.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * isDark must match the palette it sits in, since it is carried as data rather than derived from
 * the colors.
 */
val LightColors = VelteroColors(
    bg = Color(0xFFF3F3F1),
    surface = Color(0xFFFFFFFF),
    surface2 = Color(0xFFEDEDEA),
    border = Color(0xFFE0E0DC),
    borderStrong = Color(0xFF8B8B86),
    text = Color(0xFF151514),
    muted = Color(0xFF5E5E5A),
    accent = Color(0xFF1B1B1A),
    accent2 = Color(0xFF9C9C98),
    gradStart = Color(0xFF111110),
    gradEnd = Color(0xFF1B1B1A),
    switchThumbOn = Color(0xFFFFFFFF),
    accentSoft = Color(0xFFEAEAE7),
    accentInk = Color(0xFF1B1B1A),
    success = Color(0xFF2F7A4E),
    warning = Color(0xFF85600A),
    danger = Color(0xFFC03A36),
    switchOn = Color(0xFF1B1B1A),
    onAccent = Color(0xFFFFFFFF),
    overlay = Color(0x66141413),
    glass = Color(0xB8FFFFFF),
    shadowInk = Color(0xFF141413),
    isDark = false,
)

val DarkColors = VelteroColors(
    bg = Color(0xFF0B0B0B),
    surface = Color(0xFF151515),
    surface2 = Color(0xFF1F1F1E),
    border = Color(0xFF2A2A29),
    borderStrong = Color(0xFF6B6B67),
    text = Color(0xFFF1F1EE),
    muted = Color(0xFFA2A29E),
    accent = Color(0xFFF1F1EE),
    accent2 = Color(0xFF8C8C88),
    gradStart = Color(0xFFE6E6E2),
    gradEnd = Color(0xFFF1F1EE),
    switchThumbOn = Color(0xFF111110),
    accentSoft = Color(0xFF262625),
    accentInk = Color(0xFFF1F1EE),
    success = Color(0xFF6CC98F),
    warning = Color(0xFFE9B949),
    danger = Color(0xFFFF7A70),
    switchOn = Color(0xFFF1F1EE),
    onAccent = Color(0xFF111110),
    overlay = Color(0x99000000),
    glass = Color(0xBD151515),
    shadowInk = Color(0xFF000000),
    isDark = true,
)

/**
 * The default is the light palette, so reading colors outside VelteroTheme still works, unlike
 * LocalFonts. As a static local, switching palettes recomposes the whole provided subtree.
 */
val LocalColors = staticCompositionLocalOf { LightColors }

/**
 * Provides colors only; fonts must come from ProvideFonts higher up.
 */
@Composable
fun VelteroTheme(dark: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalColors provides if (dark) DarkColors else LightColors,
        content = content,
    )
}
