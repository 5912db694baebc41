package ru.veltero.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

import ru.veltero.app.AppModel
import ru.veltero.app.core.Tunnel
import ru.veltero.app.nowMillis
import ru.veltero.app.ui.theme.Veltero

private val EaseColor = tween<androidx.compose.ui.graphics.Color>(350)

private val ClickEase = CubicBezierEasing(0.30f, 1.60f, 0.50f, 1f)

@Composable
private fun HeroPill(model: AppModel) {
    val c = Veltero.colors
    val texts = model.texts
    val s = model.state
    // While a start is pending and the tunnel has not reported On yet, the pill shows Connecting
    // so the press gets immediate feedback.
    val tunnel = if (model.startingVpn && s.tunnel != Tunnel.On) Tunnel.Connecting else s.tunnel
    // Busy without a pending connect while On means a stop is in progress; the title uses this
    // before the plain On title.
    val disconnecting = model.powerBusy && !model.connectPending && tunnel == Tunnel.On
    // The accent fill is the call to action, used when Off or Connecting; On and Error use the
    // surface colour.
    val pillOn = tunnel == Tunnel.Off || tunnel == Tunnel.Connecting

    val bg by animateColorAsState(if (pillOn) c.accent else c.surface, EaseColor, "bg")
    val ink by animateColorAsState(if (pillOn) c.onAccent else c.text, EaseColor, "ink")
    val sub by animateColorAsState(if (pillOn) c.onAccent.copy(alpha = 0.75f) else c.muted, EaseColor, "sub")
    val circle by animateColorAsState(
        when (tunnel) {
            Tunnel.On -> c.accentSoft
            Tunnel.Error -> c.danger.copy(alpha = 0.13f)
            else -> c.onAccent.copy(alpha = 0.16f)
        }, EaseColor, "circle",
    )
    val icon by animateColorAsState(
        when (tunnel) {
            Tunnel.On -> c.accent
            Tunnel.Error -> c.danger
            else -> c.onAccent
        }, EaseColor, "icon",
    )
    val edge by animateColorAsState(
        when (tunnel) {
            Tunnel.On -> c.accent.copy(alpha = if (c.isDark()) 0.22f else 0.28f)
            Tunnel.Error -> c.danger.copy(alpha = 0.30f)
            else -> Color.Transparent
        }, EaseColor, "edge",
    )
    val shadow by animateColorAsState(
        when {
            pillOn && !c.isDark() -> c.accent.copy(alpha = 0.60f)
            pillOn -> Color.Black.copy(alpha = 0.80f)
            !c.isDark() -> c.text.copy(alpha = 0.35f)
            else -> Color.Black.copy(alpha = 0.70f)
        }, EaseColor, "shadow",
    )

    val now = nowMillis()
    // The flash window is 1300 ms after connectedFlashAt, the same length as the glint hold plus
    // fade below (715 + 585).
    val connectedFlash = tunnel == Tunnel.On && (now - model.connectedFlashAt) < 1300L
    val reduceMotion = model.platform.reduceMotion()
    val speed = if (reduceMotion) 0f else when {
        tunnel == Tunnel.Connecting -> 225f
        // Degrees per second: 138.46155 × 1.3 s ≈ 180°, so the stripe sweeps about half a turn
        // during the flash. At 225 a full turn takes 1.6 s.
        connectedFlash -> 138.46155f
        else -> 0f
    }
    val speedAnim = animateFloatAsState(speed, tween(400), label = "glintSpeed")
    val angle = remember { mutableFloatStateOf(0f) }
    // Keyed on Unit, so this loop runs for as long as the pill is composed. It reads
    // speedAnim.value each frame, so speed changes take effect without restarting it.
    LaunchedEffect(Unit) {
        // dt-integrated so a speed change doesn't jump the stripe.
        var last = 0L
        while (true) {
            withFrameNanos { t ->
                if (last != 0L) {
                    // The modulo keeps the angle within one turn so it never grows without bound.
                    angle.floatValue =
                        (angle.floatValue + speedAnim.value * (t - last) / 1_000_000_000f) % 360f
                }
                last = t
            }
        }
    }

    val glint = remember { Animatable(0f) }
    // A change of tunnel or flash time cancels the running glint animation and starts the matching
    // one.
    LaunchedEffect(tunnel, model.connectedFlashAt) {
        when {
            tunnel == Tunnel.Connecting -> glint.animateTo(1f, tween(400))
            // Snap to full, hold 715 ms, then fade 585 ms, ending as the 1300 ms window closes.
            tunnel == Tunnel.On && (nowMillis() - model.connectedFlashAt) < 1300L -> {
                glint.snapTo(1f)
                delay(715L)
                glint.animateTo(0f, tween(585))
            }
            else -> glint.animateTo(0f, tween(400))
        }
    }

    // While connecting the stripe is black or white so it contrasts with the accent fill.
    // Otherwise it uses the accent itself.
    val stripeColor = when {
        tunnel != Tunnel.Connecting -> c.accent
        c.isDark() -> Color.Black
        else -> Color.White
    }
    val stripeAlpha = when {
        tunnel != Tunnel.Connecting -> 1.0f
        c.isDark() -> 0.55f
        else -> 0.95f
    }

    val isClicking = remember { Animatable(1f) }
    LaunchedEffect(model.connectedFlashAt) {
        // Only a flash under 1000 ms old triggers the press bounce, so an old timestamp on
        // recomposition does nothing. Zero means no flash.
        if (model.connectedFlashAt > 0L && (nowMillis() - model.connectedFlashAt) < 1000L) {
            isClicking.snapTo(0f)
            // ClickEase's second control point is at y = 1.60, so the curve overshoots past 1
            // before settling.
            isClicking.animateTo(1f, tween(500, easing = ClickEase))
        }
    }

    val title = when {
        disconnecting -> texts.get("home.disconnectingTitle")
        tunnel == Tunnel.On -> texts.get("home.onTitle")
        tunnel == Tunnel.Off -> texts.get("home.turnOn")
        tunnel == Tunnel.Connecting -> texts.get("home.connectingTitle")
        else -> texts.get("home.retry")
    }
    val shape = RoundedCornerShape(40.dp)

    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        val w = maxWidth
        val h = w * PillSpec.ASPECT
        // Below NARROW_DP the icon and text are centred as a stack instead of spaced in a row.
        val twoLines = w < PillSpec.NARROW_DP.dp
        Row(
            Modifier
                .fillMaxWidth()
                .width(w)
                .height(h)
                .graphicsLayer {
                    // Alpha is written only while a glint is active, dipping by GLINT_PULSE at
                    // full glint.
                    if (glint.value > 0f) {
                        alpha = 1f - MotionSpec.GLINT_PULSE * glint.value
                    }
                }
                .clip(shape)
                .background(color = bg)
                .border(1.5.dp, edge, shape)
                .graphicsLayer {
                    shadowElevation = 16.dp.toPx()
                    this.shape = shape
                    ambientShadowColor = shadow
                    spotShadowColor = shadow
                    clip = true
                    scaleX = mix(0.94f, 1f, isClicking.value)
                    scaleY = mix(0.94f, 1f, isClicking.value)
                }
                .drawWithCache {
                    // The brush is rebuilt only when the size changes. It fades from transparent
                    // edges to the text colour at mid-width.
                    val b = Brush.linearGradient(
                        0f to Color.Transparent, 0.5f to c.text, 1f to Color.Transparent,
                        start = Offset.Zero, end = Offset(size.width, 0f),
                    )
                    onDrawWithContent {
                        drawContent()
                        if (glint.value > 0f) {
                            val g = MotionSpec.GLINT_ALPHA_SCALE * glint.value
                            // Offset the stripe sideways by the tilt before rotating it.
                            val t = dp(PillSpec.STRIPE_TILT_DEG)
                            translate(size.width * t, 0f) {
                                withTransform({
                                    rotate(
                                        angle.floatValue,
                                        Offset(size.width * 0.5f, size.height * CenterSpec.Y),
                                    )
                                }) {
                                    // When On, the stripe is the soft gradient; in other states it
                                    // is a solid fill in stripeColor.
                                    if (tunnel == Tunnel.On) {
                                        drawRect(
                                            brush = b,
                                            alpha = g * MotionSpec.STRIPE_ON_ALPHA,
                                        )
                                    } else {
                                        drawRect(
                                            color = stripeColor,
                                            alpha = g * stripeAlpha,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                .clickable(onClick = model::toggle)
                .padding(horizontal = w * 0.046f)
                .semantics { contentDescription = "$title $s" },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = if (twoLines) Arrangement.Center else Arrangement.spacedBy(16.dp),
        ) {
            Box(
                Modifier.size(h * 0.52f).background(circle, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    icon = metaIcon(texts.get("home.icon.${if (tunnel == Tunnel.On) "power" else "powerOff"}")),
                    contentDescription = null, modifier = Modifier.size(CircleSpec.ICON_SIZE_DP.dp), tint = icon,
                )
            }
            if (twoLines) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(title, Modifier.widthIn(max = w), color = ink, style = Veltero.type.heroTitle.withText(SizeSpec.HERO_TITLE),
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                    Text(s.toString(), Modifier.widthIn(max = w), color = sub, style = Veltero.type.heroSub.withText(SizeSpec.HERO_TITLE),
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                }
            } else {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(title, Modifier.fillMaxWidth(), color = ink, style = Veltero.type.heroTitle.withText(SizeSpec.HERO_TITLE),
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                    Text(s.toString(), Modifier.fillMaxWidth(), color = sub, style = Veltero.type.heroSub.withText(SizeSpec.HERO_TITLE),
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
