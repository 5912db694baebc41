package ru.veltero.app.ui.screens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import ru.veltero.app.nowMillis
import ru.veltero.app.core.Tunnel
import ru.veltero.app.res.Res
import ru.veltero.app.res.world_dots
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.VelteroColors

@Composable
private fun WorldMap(tunnel: Tunnel, reduce: Boolean) {
    val colors = Veltero.colors
    val painter = painterResource(Res.drawable.world_dots)
    val density = if (tunnel == Tunnel.Error) 0.08f else if (colors.isDark) 0.14f else 0.16f
    val mapAlpha by animateFloatAsState(density, tween(400), label = "map")
    val sweep = tunnel == Tunnel.Connecting && !reduce
    val scanVisibility by animateFloatAsState(if (sweep) 1f else 0f, tween(400), label = "scanVis")
    var cycle by remember { mutableFloatStateOf(0f) }
    LaunchedEffect(sweep) {
        if (!sweep) return@LaunchedEffect
        // Sweep phase runs from 0 to 1 every 1.6 s, updated once per frame.
        while (true) {
            withFrameNanos {
                // The phase comes from the clock, so the sweep resumes mid-cycle rather than at 0.
                cycle = ((nowMillis() % 1600L).toFloat() / 1600f)
            }
        }
    }
    val easing = remember { CubicBezierEasing(0.45f, 0f, 0.55f, 1f) }
    // Offscreen compositing keeps the DstIn mask below confined to this layer's pixels, so it does
    // not erase whatever is drawn behind the map.
    Canvas(Modifier.requiredSize(560.dp, 277.dp).graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
        painter.draw(size, alpha = mapAlpha, colorFilter = ColorFilter.tint(colors.text))
        ellipseMask(floatArrayOf(0f, .35f, .6f, .82f, 1f), floatArrayOf(1f, 1f, .6f, .2f, 0f))
    }
    // The scan layer stays composed while scanVisibility fades out, and is dropped once it reaches
    // 0.
    if (scanVisibility > 0f) {
        Canvas(Modifier.requiredSize(560.dp, 277.dp).graphicsLayer {
            compositingStrategy = CompositingStrategy.Offscreen
            alpha = scanVisibility * (if (colors.isDark) 0.6f else 0.75f)
        }) {
            val bandWidth = 120.dp.toPx()
            // The band travels from fully off the left edge to fully off the right. With a 560 dp
            // width and a 120 dp band, x runs from -120 dp to 560 dp.
            val x = -bandWidth + easing.transform(cycle) * (size.width + bandWidth)
            painter.draw(size, colorFilter = ColorFilter.tint(colors.text))
            // SrcIn keeps the highlight only where map dots were already drawn.
            drawRect(
                brush = Brush.horizontalGradient(listOf(Color.Transparent, colors.text, Color.Transparent), x, x + bandWidth),
                blendMode = BlendMode.SrcIn,
            )
            ellipseMask(floatArrayOf(0f, .45f, .75f, 1f), floatArrayOf(1f, 1f, .5f, 0f))
        }
    }
}

/**
 * The radial gradient is squashed vertically by height/width to fit the canvas. The 1.5× radius
 * still covers the corners, where the gradient clamps to its last stop and DstIn clears them.
 */
private fun DrawScope.ellipseMask(pos: FloatArray, alpha: FloatArray) {
    val radius = size.width / 2f
    val ratio = size.height / size.width
    withTransform({ scale(1f, ratio, center) }) {
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = *Array(pos.size) { pos[it] to Color.Black.copy(alpha = alpha[it]) },
                center = center,
                radius = radius,
            ),
            radius = radius * 1.5f,
            center = center,
            blendMode = BlendMode.DstIn,
        )
    }
}

@Composable
fun HomeBackdrop(topInset: Dp) {
    val colors = Veltero.colors
    Canvas(Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
        val top = topInset.toPx()
        drawCircle(
            brush = Brush.radialGradient(
                listOf(colors.accent.copy(alpha = 0.18f), Color.Transparent),
                center = Offset(size.width / 2f, top + 270.dp.toPx()),
                radius = size.width * 0.55f,
            ),
            radius = size.width * 0.55f,
            center = Offset(size.width / 2f, top + 270.dp.toPx()),
        )
        // DstIn with this gradient removes the glow above topInset plus 1 dp and over the first
        // 62% of the span. Below that it keeps the glow at colors.bg's alpha.
        drawRect(
            brush = Brush.verticalGradient(
                0f to Color.Transparent,
                0.62f to Color.Transparent,
                1f to colors.bg,
                startY = top + 1.dp.toPx(),
                endY = size.height,
            ),
            blendMode = BlendMode.DstIn,
        )
    }
}
