/*
 * Builds the app's text styles from font families read from LocalFonts, so every getter and
 * builder here is @Composable and works only under ProvideFonts. onest and exo assemble a
 * TextStyle with the shared centered line-height style. The scale properties call those builders
 * with fixed sizes, while mono and wordmark build their styles directly.
 */
package ru.veltero.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

// Шкала текстовых стилей: Onest для текста, Exo 2 — для крупных заголовков.
object T {
    /**
     * Reads LocalFonts on each access; outside ProvideFonts this throws "fonts not provided".
     */
    private val f @Composable get() = LocalFonts.current

    /**
     * lh and ls are short aliases; lineHeight and letterSpacing default to them, and if both are
     * given the long name wins. Line height is a multiple of font size, and 0 or below leaves it
     * unspecified: onest(14, lh = 1.4f) gives 1.4em, about 19.6sp.
     */
    @Composable
    fun onest(
        size: Int,
        weight: FontWeight = FontWeight.Normal,
        lh: Float = 0f,
        ls: TextUnit = TextUnit.Unspecified,
        lineHeight: Float = lh,
        letterSpacing: TextUnit = ls,
    ) = TextStyle(
        fontFamily = f.onest,
        fontWeight = weight,
        fontSize = size.sp,
        letterSpacing = letterSpacing,
        lineHeightStyle = centered,
        lineHeight = if (lineHeight > 0f) lineHeight.em else TextUnit.Unspecified,
    )

    /**
     * Same as onest, but the default weight is SemiBold and ls comes before lh, so a positional
     * third argument means letter spacing here. ProvideFonts loads only SemiBold and Bold faces
     * for exo2.
     */
    @Composable
    fun exo(
        size: Int,
        weight: FontWeight = FontWeight.SemiBold,
        ls: TextUnit = TextUnit.Unspecified,
        lh: Float = 0f,
        lineHeight: Float = lh,
        letterSpacing: TextUnit = ls,
    ) = TextStyle(
        fontFamily = f.exo2,
        fontWeight = weight,
        fontSize = size.sp,
        letterSpacing = letterSpacing,
        lineHeightStyle = centered,
        lineHeight = if (lineHeight > 0f) lineHeight.em else TextUnit.Unspecified,
    )

    // ── Шкала ──
    val title @Composable get() = exo(32)
    val heroTitle @Composable get() = exo(24)
    /** Subline under heroTitle; the hero pill scales both alike. */
    val heroSub @Composable get() = onest(16, lh = 1.25f)
    val sheetTitle @Composable get() = exo(20)
    val body @Composable get() = onest(16)
    val bodyStrong @Composable get() = onest(16, FontWeight.SemiBold)
    val small @Composable get() = onest(14, lh = 1.4f)
    val caption @Composable get() = onest(13, lh = 1.45f)
    /**
     * Letter spacing is an absolute 0.8sp, not a fraction of the size.
     */
    val label @Composable get() = onest(12, FontWeight.SemiBold, ls = 0.8.sp)
    val badge @Composable get() = onest(11, FontWeight.Bold, ls = 0.5.sp)

    /**
     * No weight or line height is set, and only the regular mono face is loaded.
     */
    @Composable
    fun mono(size: Int) = TextStyle(
        fontFamily = f.mono,
        fontSize = size.sp,
        lineHeightStyle = centered,
    )

    // Логотип: геометрический шрифт Michroma + широкий трекинг.
    val wordmark @Composable get() = TextStyle(
        fontFamily = f.michroma,
        fontSize = 21.sp,
        letterSpacing = 5.sp,
    )
}
