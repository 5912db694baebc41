package ru.veltero.app.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.Texts
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.Flag
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.SmallBtn
import ru.veltero.app.ui.Skeleton
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.VelteroColors
import ru.veltero.app.ui.theme.T
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Backdrop drawing: an accent glow resting on the bottom edge, then a mask that fades the
 * whole backdrop in from [top] downward.
 */
private fun DrawScope.drawBackdrop(top: Dp, colors: VelteroColors) {
    val span = size.width * 0.75f
    val oval = Offset(size.width / 2f, size.height)
    // Flatten the glow circle into a low oval anchored at the bottom centre.
    val squash = (size.height * 0.20f) / span
    scale(1f, squash, pivot = oval) {
        drawCircle(easedRadial(colors.accent2, 0.24f, oval, span), radius = span, center = oval)
    }
    // Mask ramp: dp offsets below [top] paired with the alpha kept at that point.
    val topPx = top.toPx()
    val ramp = listOf(
        0f to 0f,
        30f to 0.05f,
        70f to 0.18f,
        115f to 0.4f,
        165f to 0.68f,
        205f to 0.88f,
        235f to 1f
    )
    // The leading transparent stop at 0 hides everything above top. Positions stay in ascending
    // order; the clamp to 0..1 can merge stops at 1 when top sits near the bottom. Example: top =
    // 100dp, density 2, height 1000px gives the 235dp stop (470 + 200) / 1000 = 0.67.
    val stops = listOf(0f to Color.Transparent) + ramp.map { (offset, alpha) ->
        ((offset * density + topPx) / size.height).coerceIn(0f, 1f) to Color.Black.copy(alpha = alpha)
    }
    // DstIn keeps the glow only where the mask is opaque, so everything above top stays hidden and
    // the glow reaches full strength 235dp below it.
    drawRect(Brush.verticalGradient(*stops.toTypedArray()), blendMode = BlendMode.DstIn)
}

/**
 * Radial gradient whose alpha falls from [peak] at the centre to zero at [radius] along a
 * smoothstep curve, sampled in 11 stops.
 */
fun easedRadial(color: Color, peak: Float, center: Offset, radius: Float): Brush {
    // Stops are at t = 0, 0.1, …, 1.0.
    val stops = Array(11) { i ->
        val t = i / 10f
        // Smoothstep: t = 0 gives 1, t = 0.5 gives 0.5 and t = 1 gives 0, with a flat slope at
        // both ends.
        val fade = 1f - t * t * (3f - 2f * t)
        t to color.copy(alpha = peak * fade)
    }
    return Brush.radialGradient(colorStops = stops, center = center, radius = radius)
}

@Composable
private fun ServerPlate(model: AppModel) {
    val c = Veltero.colors
    val tx = model.texts
    val u = model.state
    val shape = RoundedCornerShape(16.dp)
    // busy and on never hold together: on needs On with no server change, while busy needs
    // Connecting or a change.
    val busy = u.tunnel == Tunnel.Connecting || model.changingServer
    val on = u.tunnel == Tunnel.On && !model.changingServer

    Row(
        Modifier
            .fillMaxWidth()
            .height(64.dp)
            .shadow1(shape)
            .clip(shape)
            .background(c.surface)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        when {
            on && u.country.isNotEmpty() -> Flag(u.country, 36.dp)
            else ->
                // The badge spins only while connecting or changing servers.
                AutoBadge(busy && !model.platform.reduceMotion())
        }

        Column(Modifier.weight(1f)) {
            OneLine(tx["home.autoLabel"], T.onest(12), c.muted)
            // busy is checked first, so a skeleton replaces the country name throughout a server
            // change.
            when {
                busy -> {
                    VSpace(5.dp); Skeleton(
                        Modifier
                            .widthIn(max = 132.dp)
                            .fillMaxWidth()
                            .height(12.dp)
                    ); VSpace(4.dp)
                }
                on -> OneLine(
                    Texts.COUNTRIES[u.country] ?: tx["home.countryUnknown"],
                    T.onest(16, FontWeight.SemiBold),
                    c.text
                )
                else -> OneLine(tx["home.autoIdle"], T.onest(16, FontWeight.SemiBold), c.text)
            }
        }

        // The change action shows while connected, and while a server change runs unless the
        // tunnel has failed.
        if (on || (model.changingServer && u.tunnel != Tunnel.Error)) SmallBtn(
            tx["home.changeServer"],
            icon = Ic.refresh,
            spin = model.changingServer
        ) { model.changeServer() }
    }
}

/**
 * The automatic-country badge: a refresh arc with two small ticks, rotating while [spin].
 */
@Composable
private fun AutoBadge(spin: Boolean) {
    val c = Veltero.colors
    // One full turn every 2100 ms. When spin is false the badge rests at 0°.
    val angle = if (spin) {
        rememberInfiniteTransition(label = "auto").animateFloat(
            0f, 360f,
            infiniteRepeatable(tween(2100, easing = LinearEasing)), label = "auto-angle"
        ).value
    } else 0f

    Canvas(
        Modifier
            .size(36.dp)
            .border(1.dp, c.hair, RoundedCornerShape(12.dp))
            // Rotate the whole mark as one layer.
            .graphicsLayer { rotationZ = angle }
    ) {
        val stroke = 2.1.dp.toPx()
        // On a 36dp canvas the radius is about 9.7dp.
        val radius = minOf(size.width, size.height) * 0.27f
        val arcSize = Size(radius * 2f, radius * 2f)
        val topLeft = Offset(center.x - radius, center.y - radius)

        drawArc(
            color = c.text,
            startAngle = 18f,
            sweepAngle = 246f,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )
        // This is the arc's end angle, 264°, measured clockwise from 3 o'clock. Its cos ≈ −0.10
        // and sin ≈ −0.99 put the tick near the top.
        val head = (18f + 246f) * (PI / 180.0)
        val cos = cos(head).toFloat()
        val sin = sin(head).toFloat()
        // The tick runs from 82% of the radius out to the arc itself.
        val tail = 0.82f
        drawLine(
            c.text,
            Offset(
                center.x + radius * cos * tail,
                center.y + radius * sin * tail
            ),
            Offset(
                center.x + radius * cos,
                center.y + radius * sin
            ),
            stroke,
            StrokeCap.Round
        )
        val translucent = c.onAccent.copy(alpha = 0.52f)
        drawLine(
            translucent,
            Offset(size.width * 0.321f, size.height * 0.294f),
            Offset(size.width * 0.400f, size.height * 0.392f),
            stroke,
            StrokeCap.Round,
        )
        drawLine(
            translucent,
            Offset(size.width * 0.670f, size.height * 0.663f),
            Offset(size.width * 0.712f, size.height * 0.704f),
            stroke,
            StrokeCap.Round,
        )
    }
}
