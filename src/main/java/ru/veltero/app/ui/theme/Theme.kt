package ru.veltero.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * darkMode must match the palette it sits in, since it is carried as data rather than derived from
 * the colors.
 */
val LightColors = VelteroColors(
    bg = Color(0xFFF3F3F1),
    surface = Color(0xFFFFFFFF),
    surface2 = Color(0xFFEDEDEA),
    surface3 = Color(0xFFE0E0DC),
    line = Color(0xFF8B8B86),
    ink = Color(0xFF151514),
    ink2 = Color(0xFF5E5E5A),
    muted = Color(0xFF1B1B1A),
    olive = Color(0xFF9C9C98),
    oliveLo = Color(0xFF111110),
    blue = Color(0xFF1B1B1A),
    blueLo = Color(0xFFFFFFFF),
    warn = Color(0xFFEAEAE7),
    warnLo = Color(0xFF1B1B1A),
    ok = Color(0xFF2F7A4E),
    okLo = Color(0xFF85600A),
    danger = Color(0xFFC03A36),
    dangerLo = Color(0xFF1B1B1A),
    onAccent = Color(0xFFFFFFFF),
    shadow = Color(0x66141413),
    heroA = Color(0xB8FFFFFF),
    heroB = Color(0xFF141413),
    darkMode = false,
)

val DarkColors = VelteroColors(
    bg = Color(0xFF0B0B0B),
    surface = Color(0xFF151515),
    surface2 = Color(0xFF1F1F1E),
    surface3 = Color(0xFF2A2A29),
    line = Color(0xFF6B6B67),
    ink = Color(0xFFF1F1EE),
    ink2 = Color(0xFFA2A29E),
    muted = Color(0xFFF1F1EE),
    olive = Color(0xFF8C8C88),
    oliveLo = Color(0xFFE6E6E2),
    blue = Color(0xFFF1F1EE),
    blueLo = Color(0xFF111110),
    warn = Color(0xFF262625),
    warnLo = Color(0xFFF1F1EE),
    ok = Color(0xFF6CC98F),
    okLo = Color(0xFFE9B949),
    danger = Color(0xFFFF7A70),
    dangerLo = Color(0xFFF1F1EE),
    onAccent = Color(0xFF111110),
    shadow = Color(0x99000000),
    heroA = Color(0xBD151515),
    heroB = Color(0xFF000000),
    darkMode = true,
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
