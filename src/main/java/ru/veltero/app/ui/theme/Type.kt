/*
 * Loads the bundled font resources into four families and publishes them through LocalFonts, which
 * T reads when it builds styles. Any UI using T must therefore sit inside ProvideFonts. It also
 * defines the centered LineHeightStyle that T's styles share.
 */
package ru.veltero.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import org.jetbrains.compose.resources.Font
import ru.veltero.app.res.Res
import ru.veltero.app.res.exo2_bold
import ru.veltero.app.res.exo2_semibold
import ru.veltero.app.res.jetbrainsmono_regular
import ru.veltero.app.res.michroma_regular
import ru.veltero.app.res.onest_bold
import ru.veltero.app.res.onest_medium
import ru.veltero.app.res.onest_regular
import ru.veltero.app.res.onest_semibold

/**
 * Has no usable default: reading it without a provider fails with an IllegalStateException.
 */
val LocalFonts = staticCompositionLocalOf<VelteroFonts> {
    error("fonts not provided")
}

// Центрирование текста по вертикали внутри строки; задаётся в каждом стиле явно.
internal val centered =
    LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    )

@Composable
fun ProvideFonts(content: @Composable () -> Unit) {
    // Built without remember, so each recomposition of ProvideFonts constructs a new VelteroFonts.
    // Each weight maps to its own resource file.
    val fonts = VelteroFonts(
        onest = FontFamily(
            Font(Res.font.onest_regular, FontWeight.Normal),
            Font(Res.font.onest_medium, FontWeight.Medium),
            Font(Res.font.onest_semibold, FontWeight.SemiBold),
            Font(Res.font.onest_bold, FontWeight.Bold),
        ),
        exo2 = FontFamily(
            Font(Res.font.exo2_semibold, FontWeight.SemiBold),
            Font(Res.font.exo2_bold, FontWeight.Bold),
        ),
        michroma = FontFamily(Font(Res.font.michroma_regular, FontWeight.Normal)),
        mono = FontFamily(Font(Res.font.jetbrainsmono_regular, FontWeight.Normal)),
    )
    // The whole content subtree sees these fonts.
    CompositionLocalProvider(LocalFonts provides fonts, content = content)
}
