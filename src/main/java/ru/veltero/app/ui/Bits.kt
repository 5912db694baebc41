/*
 * Small shared Compose visuals: a round country flag with a globe fallback, a shimmering loading
 * placeholder, and the app logo. Each takes its colours from Veltero.colors, so it follows the
 * active theme. Flag finds its drawable by name at runtime in the generated resource map, while
 * Logo refers to its drawable directly. Skeleton drives its shine from an infinite transition that
 * restarts every 1400 ms.
 */
package ru.veltero.app.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

import ru.veltero.app.res.Res
import ru.veltero.app.res.allDrawableResources
import ru.veltero.app.res.logo
import ru.veltero.app.ui.theme.Veltero

/** Флаг страны из ресурсов (flag_<код>); иначе иконка-глобус. */
@Composable
fun Flag(code: String, size: Dp) {
    val colors = Veltero.colors
    // The key is built from the lowercased code, so "US" and "us" both look up "flag_us"; an
    // unknown code yields null.
    val res: DrawableResource? = Res.allDrawableResources["flag_" + code.lowercase()]
    Box(
        Modifier.size(size).clip(CircleShape).background(colors.surface2),
        contentAlignment = Alignment.Center
    ) {
        if (res != null) {
            Image(
                painter = painterResource(res),
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Fit
            )
        } else {
            // The fallback globe is 60% of the circle, so 40.dp gives a 24.dp icon.
            Icon(Ic.globe, colors.muted, size * 0.6f)
        }
        // Drawn last, this ring overlays the flag or globe with a faint outline.
        Box(Modifier.size(size).border(1.dp, colors.text.copy(alpha = 0.14f), CircleShape))
    }
}

/** Скелет-заглушка с прогрессивным «блеском». */
@Composable
fun Skeleton(modifier: Modifier, radius: Dp = 6.dp) {
    val c = Veltero.colors
    val t = rememberInfiniteTransition("sk")
    // Running from 1 to -1 moves the gradient leftward across the box.
    val shift by t.animateFloat(
        initialValue = 1f, targetValue = -1f,
        animationSpec = infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing)),
        label = "shift"
    )
    Box(
        modifier
            .clip(RoundedCornerShape(radius))
            .drawBehind {
                val w = size.width * 2f
                // With width 100, the gradient spans x to x+200 and is brightest at x+100: shift 1
                // puts the peak at 200 (off the right edge), 0 at 100 (the right edge), and -1 at
                // 0 (the left edge).
                val x = shift * size.width
                drawRect(
                    Brush.horizontalGradient(
                        listOf(c.surface2, lerp(c.surface2, c.accent2, 0.45f), c.surface2),
                        startX = x, endX = x + w
                    )
                )
            }
    )
}

/**
 * Crop fills the whole square before the corners are rounded.
 */
@Composable
fun Logo(size: Dp, radius: Dp) {
    Image(
        painter = painterResource(Res.drawable.logo),
        contentDescription = null,
        modifier = Modifier.size(size).clip(RoundedCornerShape(radius)),
        contentScale = ContentScale.Crop
    )
}
