/*
 * Builds the Home screen in Compose: a scrolling column that stacks the brand wordmark, a dotted
 * world map with the power pill over it, a status line, the server plate, optional notices and the
 * subscription and transfer-code cards. Each part reads its values from the shared AppModel and
 * its CoreState when it composes, and user actions (power, server change, paywall, copying,
 * updates) go back as calls on the model. The tunnel state drives most visuals: colours, the glint
 * stripe, the map's scan sweep and the badge rotation all animate from it. The platform's
 * reduce-motion flag stops the rotating and sweeping parts.
 */
package ru.veltero.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import ru.veltero.app.AppModel
import ru.veltero.app.Dialog
import ru.veltero.app.SubKind
import ru.veltero.app.Texts
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.Tunnel
import ru.veltero.app.endingTitle
import ru.veltero.app.fmtBytes
import ru.veltero.app.fmtDays
import ru.veltero.app.fmtTimer
import ru.veltero.app.nowMillis
import ru.veltero.app.res.Res
import ru.veltero.app.res.world_dots
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Flag
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.Skeleton
import ru.veltero.app.ui.SmallBtn
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.cssShadow
import ru.veltero.app.ui.press
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.T
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.VelteroColors

/**
 * HomeScreen ends its scroll with a spacer of exactly this height, so the last card can scroll
 * clear of whatever sits in this band.
 */
val TabBarClearance = 104.dp

// Easings: a plain 350 ms colour tween, an overshooting click curve and the ring-load curve.
private val EaseColor = tween<Color>(350)

/**
 * The second control point's y of 1.6 lifts the curve above 1 partway through. Through mix(0.94,
 * 1, t) in HeroPill, a value of 1.1 gives a scale of 1.006, so the pill briefly grows past its
 * size before it settles.
 */
private val ClickEase = CubicBezierEasing(0.3f, 1.6f, 0.5f, 1f)

/**
 * ConnectingRing uses this curve for each 1.8 s fill of its arc. It starts slowly and settles
 * slowly, with no overshoot.
 */
private val RingEase = CubicBezierEasing(0.45f, 0f, 0.2f, 1f)

@Composable
fun HomeScreen(m: AppModel, windowHeight: Dp) {
  val texts = m.texts
  val state = m.state
  val scroll = rememberScrollState()

  // The 16 dp horizontal padding applies to every child. The pill's BoxWithConstraints therefore
  // sees the window width minus 32 dp, for example 328 dp on a 360 dp window.
  Column(
    Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    VSpace(4.dp)
    // The adaptive gap follows this header. A 700 dp window gives 70 dp, a 400 dp window is raised
    // to 48 dp and a 1000 dp window is capped at 92 dp.
    Wordmark(texts.get("brand"))
    // Adaptive spacing: 10% of the window height, kept between 48 and 92 dp.
    VSpace((windowHeight.value * 0.10f).coerceIn(48f, 92f).dp)

    // Map with the hero pill stacked on top of it in one centred box.
    Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
      // The map is composed first so the pill is drawn on top of it. Its canvas uses requiredSize
      // 560 × 277 dp, so it spills evenly past the 80 dp box instead of being squeezed into it.
      WorldMap(state.tunnel, m.platform.reduceMotion())
      HeroPill(m)
    }

    VSpace(8.dp)
    // UnderPill has a fixed 76 dp height. Switching between traffic counters, error text and the
    // subscription prompt does not move the server plate below it.
    UnderPill(m)
    VSpace(18.dp)
    ServerPlate(m)

    // The "subscription ends soon" warning, shown only while an end time is known.
    val endingSoon = m.endingSoon
    // The value passed on becomes EndingNotice's leftSec, the seconds left that endingTitle turns
    // into the notice title.
    if (endingSoon != null) { VSpace(16.dp); EndingNotice(m, endingSoon) }

    val update = m.update
    // Only optional updates get this notice. A mandatory update is not shown in this column.
    if (update.available && !update.mandatory) {
      VSpace(16.dp)
      UpdateNotice(m)
    }

    // Transfer code section; hidden while there is no code or it is empty.
    val transferCode = m.main?.transferCode.orEmpty()
    if (transferCode.isNotEmpty()) {
      SectionLabel(texts.get("home.transferTitle"), top = 28.dp)
      // Keyed on m, the same lambda instance is kept across recompositions while the model object
      // stays the same, so TransferCodeCard receives a stable onCopy.
      val copy = remember(m) { { m.copyTransferCode() } }
      TransferCodeCard(transferCode, texts, copy)
    }

    // Subscription section.
    SectionLabel(texts.get("home.subSection"), top = 28.dp)
    SubCard(m)

    // Room for the floating tab bar at the bottom of the scroll.
    VSpace(TabBarClearance)
  }
}

// Brand header: the first two letters in the accent colour, the rest in the text colour, centred.
@Composable
fun Wordmark(brand: String) {
  val colors = Veltero.colors
  // Locale-independent uppercase.
  val upper = brand.uppercase(Locale.ROOT)
  // take and drop never throw on short input. A brand "abcd" gives accent "AB" and text "CD". A
  // one-letter brand is all accent and leaves the second span empty.
  val accentCount = 2
  Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.Center) {
    BasicText(
      buildAnnotatedString {
        withStyle(SpanStyle(color = colors.accent)) { append(upper.take(accentCount)) }
        withStyle(SpanStyle(color = colors.text)) { append(upper.drop(accentCount)) }
      },
      modifier = Modifier.padding(start = 5.dp),
      style = T.wordmark,
    )
  }
}

/**
 * Draws the power pill: a full-width button with an 80:296 height-to-width ratio. Its colours,
 * title and subline follow the tunnel state. A rotating glint stripe is drawn over it while
 * connecting and shortly after a connection, and it bounces in scale on each new connection.
 * Tapping it calls model.power.
 */
@Composable
private fun HeroPill(model: AppModel) {
    val c = Veltero.colors
    val texts = model.texts
    val s = model.state
    // While startingVpn is set and the core has not yet reported On, the pill already shows
    // Connecting. For example, core Off with startingVpn gives Connecting. A core state of On
    // always wins.
    val tunnel = if (model.startingVpn && s.tunnel != Tunnel.On) Tunnel.Connecting else s.tunnel
    // This flag changes only the title. It needs a busy power action that is not a pending connect
    // while the tunnel is On.
    val disconnecting = model.powerBusy && !model.connectPending && tunnel == Tunnel.On
    // Off and Connecting use the filled accent style with onAccent ink. On and Error use the
    // surface style with text ink.
    val pillOn = tunnel == Tunnel.Off || tunnel == Tunnel.Connecting

    val bg by animateColorAsState(if (pillOn) c.accent else c.surface, EaseColor, "bg")
    val ink by animateColorAsState(if (pillOn) c.onAccent else c.text, EaseColor, "ink")
    // This value is kept as a State instead of a delegate because HeroSub takes a State<Color> and
    // reads its value itself.
    val sub = animateColorAsState(if (pillOn) c.onAccent.copy(alpha = 0.75f) else c.muted, EaseColor, "sub")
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
    // The edge is transparent in Off and Connecting, so the 1.5 dp border draws nothing in those
    // states.
    val edge by animateColorAsState(
        when (tunnel) {
            Tunnel.On -> c.accent.copy(alpha = if (c.isDark) 0.22f else 0.28f)
            Tunnel.Error -> c.danger.copy(alpha = 0.30f)
            else -> Color.Transparent
        }, EaseColor, "edge",
    )
    // In the filled states the shadow is tinted with the accent in the light theme and near-black
    // in the dark theme. The surface states use a softer text-coloured shadow in the light theme.
    val shadow by animateColorAsState(
        when {
            pillOn && !c.isDark -> c.accent.copy(alpha = 0.60f)
            pillOn -> Color.Black.copy(alpha = 0.80f)
            !c.isDark -> c.text.copy(alpha = 0.35f)
            else -> Color.Black.copy(alpha = 0.70f)
        }, EaseColor, "shadow",
    )

    val now = nowMillis()
    // The flash window is checked against the clock when HeroPill composes. With connectedFlashAt
    // at 10 000 and now at 11 000, 1000 < 1300, so the flash is on.
    val connectedFlash = tunnel == Tunnel.On && (now - model.connectedFlashAt) < 1300L
    val reduceMotion = model.platform.reduceMotion()
    // The speed is in degrees per second. At 225 while connecting, the stripe makes a full turn
    // every 1.6 s (360 / 225). Reduce motion forces 0, so the stripe never turns.
    val speed = if (reduceMotion) 0f else when {
        tunnel == Tunnel.Connecting -> 225f
        connectedFlash -> 138.46155f
        else -> 0f
    }
    // Speed changes ease over 400 ms, so the stripe slows to a stop instead of halting at once.
    val speedAnim = animateFloatAsState(speed, tween(400), label = "glintSpeed")
    val angle = remember { mutableFloatStateOf(0f) }
    // This frame loop is keyed on Unit and runs for as long as the pill is composed. It still runs
    // at speed 0, where it just adds nothing to the angle.
    LaunchedEffect(Unit) {
        // dt-integrated so a speed change doesn't jump the stripe.
        var last = 0L
        while (true) {
            withFrameNanos { t ->
                if (last != 0L) {
                    // The angle advances by speed × frame time. At 225°/s, a 16 ms frame (16 000
                    // 000 ns) adds 3.6°. last starts at 0, so the first frame only records its
                    // time. Because the speed is never negative, the modulo keeps the angle in [0,
                    // 360).
                    angle.floatValue =
                        (angle.floatValue + speedAnim.value * (t - last) / 1_000_000_000f) % 360f
                }
                last = t
            }
        }
    }

    // glint is the stripe's visibility, from 0 to 1. It reruns when the tunnel state or the flash
    // timestamp changes.
    val glint = remember { Animatable(0f) }
    LaunchedEffect(tunnel, model.connectedFlashAt) {
        when {
            tunnel == Tunnel.Connecting -> glint.animateTo(1f, tween(400))
            // For a fresh connection the stripe snaps to full, holds for 715 ms and fades over 585
            // ms. That totals 1300 ms, the same window connectedFlash uses.
            tunnel == Tunnel.On && (nowMillis() - model.connectedFlashAt) < 1300L -> {
                glint.snapTo(1f)
                delay(715L)
                glint.animateTo(0f, tween(585))
            }
            else -> glint.animateTo(0f, tween(400))
        }
    }

    // Connecting uses black at 0.55 in the dark theme and white at 0.95 in the light theme. On
    // draws the gradient brush instead, so this solid accent shows in the other states only while
    // glint is still fading out.
    val stripeColor = when {
        tunnel != Tunnel.Connecting -> c.accent
        c.isDark -> Color.Black
        else -> Color.White
    }
    val stripeAlpha = when {
        tunnel != Tunnel.Connecting -> 1.0f
        c.isDark -> 0.55f
        else -> 0.95f
    }

    val clickBounce = remember { Animatable(1f) }
    // This fires when connectedFlashAt changes to a timestamp less than 1000 ms old, so the
    // initial 0 never triggers it. It snaps the scale to 0.94 and then springs back to 1 over 500
    // ms.
    LaunchedEffect(model.connectedFlashAt) {
        if (model.connectedFlashAt > 0L && (nowMillis() - model.connectedFlashAt) < 1000L) {
            clickBounce.snapTo(0f)
            clickBounce.animateTo(1f, tween(500, easing = ClickEase))
        }
    }

    // disconnecting is checked first because it also holds while the tunnel is On.
    val title = when {
        disconnecting -> texts.get("home.disconnectingTitle")
        tunnel == Tunnel.On -> texts.get("home.onTitle")
        tunnel == Tunnel.Off -> texts.get("home.turnOn")
        tunnel == Tunnel.Connecting -> texts.get("home.connectingTitle")
        else -> texts.get("home.retry")
    }
    val shape = RoundedCornerShape(40.dp)

    // The height follows the width. A 328 dp width gives about 88.6 dp and a single row. A 220 dp
    // width is under the 240 dp limit, so it gives about 59.5 dp and the centred two-line layout.
    // The horizontal padding is 4.6% of the width, about 15 dp at 328 dp.
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        val w = maxWidth
        val h = w * PillSpec.ASPECT
        val twoLines = w < PillSpec.NARROW_DP.dp
        Row(
            Modifier
                .fillMaxWidth()
                .width(w)
                .height(h)
                .graphicsLayer {
                    // At full glint the layer alpha is 1 − 0.08 = 0.92. At 0 the alpha is left
                    // unset.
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
                    // The scale follows the bounce value. At 0 it is 0.94, at 0.5 it is 0.97 and
                    // at 1 it is full size.
                    scaleX = mix(0.94f, 1f, clickBounce.value)
                    scaleY = mix(0.94f, 1f, clickBounce.value)
                }
                .drawWithCache {
                    // The cached brush is a horizontal band that is clear at both edges and
                    // text-coloured at mid-width. It is rebuilt only when the cache is
                    // invalidated, for example by a size change.
                    val b = Brush.linearGradient(
                        0f to Color.Transparent, 0.5f to c.text, 1f to Color.Transparent,
                        start = Offset.Zero, end = Offset(size.width, 0f),
                    )
                    // glint and angle are read here in the draw phase. Each frame's angle update
                    // therefore only redraws this layer and does not recompose the pill.
                    onDrawWithContent {
                        drawContent()
                        if (glint.value > 0f) {
                            val g = MotionSpec.GLINT_ALPHA_SCALE * glint.value
                            // Offset the stripe sideways by the tilt before rotating it.
                            val t = tiltShift(PillSpec.STRIPE_TILT_DEG)
                            translate(size.width * t, 0f) {
                                withTransform({
                                    // The rotation pivots on the pill's centre because
                                    // CenterSpec.Y is 0.5.
                                    rotate(
                                        angle.floatValue,
                                        Offset(size.width * 0.5f, size.height * CenterSpec.Y),
                                    )
                                }) {
                                    // On draws the soft band at 0.35 × 0.5 = 0.175 peak alpha.
                                    // Connecting in the dark theme fills the rotated rect at 0.35
                                    // × 0.55, about 0.19.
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
                .clickable(onClick = model::power)
                .padding(horizontal = w * 0.046f)
                .semantics { contentDescription = title },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = if (twoLines) Arrangement.Center else Arrangement.spacedBy(16.dp),
        ) {
            // The circle is 52% of the pill height, about 46 dp for an 88.6 dp pill.
            Box(
                Modifier.size(h * 0.52f).background(circle, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon name comes from a text key: "…power" while On and "…powerOff"
                // otherwise. metaIcon then maps that name to a vector.
                Icon(
                    v = metaIcon(texts.get("home.icon.${if (tunnel == Tunnel.On) "power" else "powerOff"}")),
                    color = icon, size = CircleSpec.ICON_SIZE_DP.dp,
                )
            }
            // Below 240 dp the circle and a centred column are centred together. Wider pills give
            // the text column the remaining width through weight.
            if (twoLines) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Capping the title at the pill width lets the single-line ellipsis apply
                    // instead of letting the text push the row wider.
                    Text(title, Modifier.widthIn(max = w), color = ink, style = Veltero.type.heroTitle.withText(SizeSpec.HERO_TITLE),
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                    HeroSub(tunnel, s, texts, sub)
                }
            } else {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(title, Modifier.fillMaxWidth(), color = ink, style = Veltero.type.heroTitle.withText(SizeSpec.HERO_TITLE),
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                    HeroSub(tunnel, s, texts, sub)
                }
            }
        }
    }
}

// Measures of HeroPill; heroPillContent draws the same pill at 296 × 80 dp with a 26 dp icon.
private object PillSpec {
    /** Height as a share of the width: 80 / 296. */
    const val ASPECT = 80f / 296f
    /**
     * Pills narrower than this many dp switch to the centred two-line layout.
     */
    const val NARROW_DP = 240
    /**
     * This angle feeds tiltShift, which turns it into the stripe's sideways offset.
     */
    const val STRIPE_TILT_DEG = 20f
}

private object MotionSpec {
    /** Share of alpha the pill loses at full glint. */
    const val GLINT_PULSE = 0.08f
    /** Peak alpha of the glint stripe. */
    const val GLINT_ALPHA_SCALE = 0.35f
    /** Further alpha of the soft gradient stripe used while On. */
    const val STRIPE_ON_ALPHA = 0.5f
}

/** Height of the stripe's pivot, as a share of the pill height. */
private object CenterSpec { const val Y = 0.5f }

/**
 * The power icon size in dp inside the pill's circle.
 */
private object CircleSpec { const val ICON_SIZE_DP = 26 }

/** Text scale of the pill: heroTitle's 24 sp × 0.8 gives the 19 sp title of heroPillContent. */
private object SizeSpec { const val HERO_TITLE = 0.8f }

/** The style with its text size scaled by [scale]. */
private fun TextStyle.withText(scale: Float) = copy(fontSize = fontSize * scale)

/** Linear blend from [a] (t = 0) to [b] (t = 1). */
private fun mix(a: Float, b: Float, t: Float) = a + (b - a) * t

/** Sideways shift, as a share of the width, that a tilt of [deg] degrees gives: its tangent. */
private fun tiltShift(deg: Float) = tan(deg * PI.toFloat() / 180f)

/**
 * Icon named by a "home.icon.*" text. A text missing everywhere comes back as its key, so only the
 * last segment is read: "power" (On) and "powerOff" match heroPillContent's icons.
 */
private fun metaIcon(name: String): ImageVector = when (name.substringAfterLast('.')) {
    "power" -> Ic.heroOn
    "powerOff" -> Ic.heroOff
    else -> Ic.power
}

/**
 * Draws a fixed-size pill capped at 296 × 80 dp, with all of its state passed in as parameters. In
 * the dark theme while connecting, a blurred contour glint sits behind it. On top is the pill with
 * its shadow, press handling and contour glint from heroPillContentDraw. Inside are an icon circle
 * with the connecting ring and a growing icon, and the label over HeroSub.
 */
@Composable
private fun heroPillContent(
    colors: VelteroColors,
    sweepPhase: Animatable<Float, AnimationVector1D>,
    tunnel: Tunnel,
    shape: RoundedCornerShape,
    shuddering: Boolean,
    stillChecking: Boolean,
    model: AppModel,
    glintColor: Long,
    glintPeak: Float,
    glint: MutableFloatState,
    shadowColor: State<Color>,
    bgColor: State<Color>,
    strokeColor: State<Color>,
    circleGlow: State<Color>,
    connectingAnim: Boolean,
    arc: Animatable<Float, AnimationVector1D>,
    accentColor: State<Color>,
    iconColor: State<Color>,
    label: String,
    tx: Texts,
    cs: CoreState,
    subColor: State<Color>,
    constraints: BoxWithConstraintsScope,
) {
            // The pill is never wider than 296dp.
            val cardW = if (constraints.maxWidth < 296.dp) constraints.maxWidth else 296.dp
            // The width is the smaller of the available width and 296 dp. A 280 dp constraint
            // gives 280 dp, and a 360 dp constraint gives 296 dp.
            Box(Modifier.width(cardW).height(80.dp), contentAlignment = Alignment.TopStart) {
                // Blurred glint behind the pill, only while connecting in the dark theme.
                if (colors.isDark && sweepPhase.value > 0f && tunnel == Tunnel.Connecting) {
                    // This layer fades with sweepPhase up to 0.3 alpha and is blurred by 7 dp.
                    // drawGlint's 3 dp inset pushes the contour 3 dp outward past the pill's edge.
                    Canvas(
                        Modifier.matchParentSize()
                            .graphicsLayer { alpha = sweepPhase.value * 0.3f }
                            .then(Modifier.graphicsLayer {
                                renderEffect = BlurEffect(7.dp.toPx(), 7.dp.toPx())
                            })
                    ) {
                        drawGlint(glint.floatValue, Color.White, 1f, 3.dp.toPx(), 3.dp.toPx())
                    }
                }
                val pillModifier = Modifier
                    .matchParentSize()
                    .cssShadow(shape, shadowColor.value, 28.dp, if (shuddering) 12.dp else 10.dp, if (shuddering) (-14).dp else (-16).dp)
                    .clip(shape)
                    .background(bgColor.value)
                    .border(1.dp, strokeColor.value, shape)
                    // Pressing is blocked while checking, and while a power change is busy
                    // unless a connection is pending or in progress.
                    .press(
                        enabled = !stillChecking && (!model.powerBusy || model.connectPending || tunnel==Tunnel.Connecting), onClick = { model.power() })
                Row(
                    pillModifier
                        .drawWithContent {
                            heroPillContentDraw(sweepPhase, glintColor, glintPeak, glint, this)
                        }
                        .padding(start = 14.dp, end = 22.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The ring's canvas is also 52 dp, so its arc traces the inner edge of this
                    // circle.
                    Box(
                        Modifier.size(52.dp).clip(CircleShape).background(circleGlow.value),
                        contentAlignment = Alignment.Center,
                    ) {
                        // connectingAnim is passed as ConnectingRing's reduce flag. True gives the
                        // still 30% arc, and false gives the spinning fill.
                        if (tunnel == Tunnel.Connecting || stillChecking) ConnectingRing(accentColor.value, connectingAnim)
                        val built = when (tunnel) {
                            Tunnel.On -> Ic.heroOn
                            Tunnel.Error -> Ic.heroError
                            else -> Ic.heroOff
                        }
                        // The icon grows and rises into place as the animation reaches 1.
                        Icon(built, iconColor.value, 26.dp, Modifier.graphicsLayer {
                            // The arc value moves the icon from scale 0.82 and 3 dp lower at 0 to
                            // full size and no offset at 1. At 0.5 the icon is at 0.91 scale and
                            // 1.5 dp down.
                            val fading = arc.value
                            val scale = 0.82f + 0.18f * fading
                            scaleX = scale; scaleY = scale
                            translationY = (1f - fading) * 3.dp.toPx()
                        })
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start) {
                        OneLine(label,
                            style = T.exo(19, letterSpacing = 0.2.sp, lineHeight = 1.2f), color = accentColor.value)
                        HeroSub(tunnel, cs, tx, subColor)
                    }
                }
            }
}

/** The pill's subline: the timer when on, the error title, the connecting line; nothing when off. */
@Composable
private fun HeroSub(tunnel: Tunnel, cs: CoreState, tx: Texts, subColor: State<Color>) {
                        // When the tunnel is Error, the error code "no_subscription" picks the
                        // no-subscription title and any other code picks the generic error title.
                        // Off renders nothing, so the title sits alone.
                        when (tunnel) {
                            Tunnel.On -> Timer(cs.connectedAt, subColor.value)
                            Tunnel.Error -> OneLine(
                                tx[if (cs.errorCode == "no_subscription") "home.noSubTitle" else "home.errorTitle"],
                                T.onest(13, lineHeight = 1.25f), subColor.value
                            )
                            Tunnel.Off -> {}
                            Tunnel.Connecting -> OneLine(tx["home.connectingSub"],
                                T.onest(13, lineHeight = 1.25f), subColor.value)
                        }
}

// Таймер подключения: обновляется на границе каждой секунды
@Composable
private fun Timer(connectedAt: Long, color: Color) {
    // The loop wakes on the next whole second. At now = 12 345 ms it waits 655 ms and wakes at 13
    // 000. A new connectedAt restarts the loop.
    var now by remember { mutableLongStateOf(nowMillis()) }
    LaunchedEffect(connectedAt) {
        while (true) { now = nowMillis(); delay(1000L - now % 1000L) }
    }
    // connectedAt is compared with now / 1000, so it is counted in seconds. Zero or a negative
    // value shows an elapsed time of 0.
    OneLine(
        text = fmtTimer(if (connectedAt > 0) now / 1000 - connectedAt else 0L),
        style = T.onest(13, lineHeight = 1.25f, letterSpacing = 0.4.sp)
            .copy(fontFeatureSettings = "tnum"),
        color = color
    )
}

// «Поисковое» кольцо при подключении. При reduce — неподвижная дуга на 30% без вращения.
@Composable
private fun ConnectingRing(color: Color, reduce: Boolean) {
    // Without reduce, p runs from 0 to 1 every 1.8 s and then jumps back to 0, so the arc refills
    // from empty each cycle.
    val p = if (reduce) 0.3f else {
        val t by rememberInfiniteTransition(label = "ring")
            .animateFloat(0f, 1f, infiniteRepeatable(tween(1800, easing = RingEase)), label = "p")
        t
    }
    // The arc starts at the top (−90°) and sweeps 360 × p. It is inset by half the 2.5 dp stroke,
    // so on a 52 dp canvas its box is 49.5 dp at 1.25 dp, and the stroke stays inside the canvas.
    Canvas(Modifier.size(52.dp)) {
        val sw = 2.5.dp.toPx()
        val inset = sw / 2f
        drawArc(
            color = color, startAngle = -90f, sweepAngle = 360f * p, useCenter = false,
            topLeft = Offset(inset, inset), size = Size(size.width - sw, size.height - sw),
            style = Stroke(width = sw, cap = StrokeCap.Butt)
        )
    }
}

/** Профиль яркости блика: угол (по модулю 180°) → доля альфы, с линейной интерполяцией
 *  между опорными точками; пик приходится на 40°. */
private val GLINT_POS = floatArrayOf(0f, 16f, 30f, 40f, 50f, 72f, 180f)
/**
 * This array has the same length as GLINT_POS. Entry i is the alpha at GLINT_POS[i], so the bright
 * spot spans 16° to 72° and is dark from 72° to 180°.
 */
private val GLINT_ALPHA = floatArrayOf(0f, 0f, 0.55f, 1f, 0.55f, 0f, 0f)

/**
 * The angle is first wrapped into [0, 180) even when negative: −30 gives 150. It then interpolates
 * inside the first segment whose end reaches it. For 35, the segment is 30..40 with t = 0.5, which
 * gives 0.55 + 0.5 × 0.45 = 0.775. The 180° period produces the two opposite spots.
 */
private fun cornerA(angleDeg: Float): Float {
    val u = ((angleDeg % 180f) + 180f) % 180f
    for (i in 1 until GLINT_POS.size) if (u <= GLINT_POS[i]) {
        val t = (u - GLINT_POS[i - 1]) / (GLINT_POS[i] - GLINT_POS[i - 1])
        return GLINT_ALPHA[i - 1] + t * (GLINT_ALPHA[i] - GLINT_ALPHA[i - 1])
    }
    return 0f
}

/** Блик по границе пилюли: конический градиент с двумя противоположными пятнами (профиль
 *  GLINT_*), повёрнутый на angleDeg, с пиковой альфой baseAlpha. Рисуется обводкой толщиной
 *  strokeWidth (в пикселях); inset раздвигает контур наружу. */
private fun DrawScope.drawGlint(angleDeg: Float, color: Color, baseAlpha: Float,
    strokeWidth: Float, inset: Float = 0f) {
    // The 73 stops fall every 5° around the sweep, and stop i gets cornerA(5i + 90 − angleDeg). At
    // angleDeg 0 the peaks sit 130° and 310° into the sweep. Raising angleDeg by 10 moves both
    // peaks 10° further.
    val brush = Brush.sweepGradient(
        *Array(73) { i ->
            val f = i / 72f
            f to color.copy(alpha = baseAlpha * cornerA(360f * f + 90f - angleDeg))
        }, center = center
    )
    // A stroke is centred on its path, so half-stroke offsets keep it inside the bounds, and the
    // inset enlarges the outline on every side. A stroke of 3 with an inset of 3 starts at (−1.5,
    // −1.5) and is 3 px larger each way. A corner radius of half the height rounds the ends fully.
    drawRoundRect(
        brush,
        topLeft = Offset(strokeWidth / 2f - inset, strokeWidth / 2f - inset),
        size = Size(size.width - strokeWidth + 2f * inset,
            size.height - strokeWidth + 2f * inset),
        cornerRadius = CornerRadius((size.height + 2f * inset) / 2f),
        style = Stroke(strokeWidth)
    )
}

/** Контент пилюли и поверх него блик по контуру (обводка 1.5dp), пока glow > 0. */
private fun ContentDrawScope.drawHeroPillGlint(
    state: MutableFloatState,
    glow: Animatable<Float, AnimationVector1D>,
    color: Color,
    glintBase: Float,
) {
    // The content is drawn first so the contour glint lands over it. The glint's peak alpha is
    // glintBase scaled by the current glow.
    drawContent()
    if (glow.value > 0f)
        drawGlint(glintAngle(state), color, glintBase * glow.value, 1.5.dp.toPx())
}

/**
 * heroPillContent's drawWithContent step: [glintColor] carries the glint colour as its packed
 * Color value and [glintPeak] the glint's peak alpha; [sweepPhase] fades it in and out.
 */
private fun heroPillContentDraw(
    sweepPhase: Animatable<Float, AnimationVector1D>,
    glintColor: Long,
    glintPeak: Float,
    glint: MutableFloatState,
    scope: ContentDrawScope,
) = scope.drawHeroPillGlint(glint, sweepPhase, Color(glintColor.toULong()), glintPeak)

/** The glint angle in degrees, read from its state. */
private fun glintAngle(state: MutableFloatState): Float = state.floatValue

// Content shown under the pill on the Home screen: the subscription prompt,
// the tunnel error with a server change button, or the traffic counters row.

@Composable
private fun UnderPill(model: AppModel) {
  // The branches are checked in order. The pay prompt needs a known subscription, no access, no
  // trial on offer, and the tunnel either Off or in the no_subscription error. Other
  // no_subscription errors show only the message. Any other error adds a server change button.
  // Everything else, including On, Connecting and Off with access, shows traffic.
  val t = Veltero.colors
  val tr = model.texts
  val s = model.state
  Column(
    Modifier.fillMaxWidth().height(76.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    if (
      model.subKnown &&
        !model.hasAccess &&
        model.sub != SubKind.TrialAvailable &&
        (s.tunnel == Tunnel.Off ||
          (s.tunnel == Tunnel.Error && s.errorCode == "no_subscription"))
    ) {
      // The prompt text is red when it comes from the no_subscription error and muted when the
      // tunnel is simply Off.
      Txt(tr["home.noSubTitle"], T.onest(14), if (s.tunnel == Tunnel.Error) t.danger else t.muted,
          align = TextAlign.Center)
      Btn(tr["home.noSubPay"], BtnKind.Tonal, icon = Ic.card) { model.openPaywall() }
    } else if (s.tunnel == Tunnel.Error && s.errorCode == "no_subscription") {
      // An empty core message falls back to the no-subscription title.
      Txt(s.error.ifEmpty { tr["home.noSubTitle"] }, T.onest(14), t.danger,
          align = TextAlign.Center, maxLines = 2)
    } else if (s.tunnel == Tunnel.Error) {
      Txt(s.error.ifEmpty { tr["home.errorSub"] }, T.onest(14), t.danger,
          align = TextAlign.Center, maxLines = 2)
      // The button shows a loading state while a server change is already running.
      Btn(tr["home.changeServer"], BtnKind.Tonal, loading = model.changingServer) {
        model.changeServer()
      }
    } else {
      Traffic(s.rx, s.tx)
    }
  }
}

@Composable
private fun Traffic(rx: Long, tx: Long) {
  val t = Veltero.colors
  // The tnum feature gives digits equal widths, so the counters keep their width as the values
  // change.
  val base = T.onest(14, FontWeight.Medium).copy(fontFeatureSettings = "tnum")
  Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
    BasicText("↓ ${fmtBytes(rx)}", style = base.copy(color = t.text))
    BasicText("↑ ${fmtBytes(tx)}", style = base.copy(color = t.text))
  }
}

@Composable
private fun WorldMap(tunnel: Tunnel, reduce: Boolean) {
    val colors = Veltero.colors
    val painter = painterResource(Res.drawable.world_dots)
    // The map alpha is 0.08 in Error, 0.14 in the dark theme and 0.16 in the light theme, eased
    // over 400 ms.
    val density = if (tunnel == Tunnel.Error) 0.08f else if (colors.isDark) 0.14f else 0.16f
    val mapAlpha by animateFloatAsState(density, tween(400), label = "map")
    val sweep = tunnel == Tunnel.Connecting && !reduce
    val scanVisibility by animateFloatAsState(if (sweep) 1f else 0f, tween(400), label = "scanVis")
    var cycle by remember { mutableFloatStateOf(0f) }
    // The loop stops and cycle freezes when sweep turns false, while scanVisibility fades the scan
    // layer out. cycle comes from the wall clock: at now = 5 000 it is 200 / 1600 = 0.125.
    LaunchedEffect(sweep) {
        if (!sweep) return@LaunchedEffect
        // Sweep phase runs from 0 to 1 every 1.6 s, updated once per frame.
        while (true) {
            withFrameNanos {
                cycle = ((nowMillis() % 1600L).toFloat() / 1600f)
            }
        }
    }
    // This eased curve starts and ends slowly, so the scan band lingers near both edges.
    val easing = remember { CubicBezierEasing(0.45f, 0f, 0.55f, 1f) }
    // Offscreen compositing confines ellipseMask's DstIn blend to this canvas's own pixels,
    // leaving whatever is beneath the map untouched.
    Canvas(Modifier.requiredSize(560.dp, 277.dp).graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
        with(painter) { draw(size, alpha = mapAlpha, colorFilter = ColorFilter.tint(colors.text)) }
        // The mask keeps the map fully inside 35% of the radius and fades it to nothing at the
        // ellipse edge.
        ellipseMask(floatArrayOf(0f, .35f, .6f, .82f, 1f), floatArrayOf(1f, 1f, .6f, .2f, 0f))
    }
    if (scanVisibility > 0f) {
        Canvas(Modifier.requiredSize(560.dp, 277.dp).graphicsLayer {
            compositingStrategy = CompositingStrategy.Offscreen
            alpha = scanVisibility * (if (colors.isDark) 0.6f else 0.75f)
        }) {
            val bandWidth = 120.dp.toPx()
            // The band travels from fully off the left edge to the right edge. On the 560 dp
            // canvas, an eased cycle of 0.5 puts x at −120 + 0.5 × 680 = 220 dp.
            val x = -bandWidth + easing.transform(cycle) * (size.width + bandWidth)
            with(painter) { draw(size, colorFilter = ColorFilter.tint(colors.text)) }
            // SrcIn keeps the gradient only where map dots were drawn and replaces them, so only
            // the dots under the band remain.
            drawRect(
                brush = Brush.horizontalGradient(listOf(Color.Transparent, colors.text, Color.Transparent), x, x + bandWidth),
                blendMode = BlendMode.SrcIn,
            )
            ellipseMask(floatArrayOf(0f, .45f, .75f, 1f), floatArrayOf(1f, 1f, .5f, 0f))
        }
    }
}

/**
 * The vertical scale of height / width around the centre turns a circle of half the width into an
 * ellipse touching all four edges. For 560 × 277 the ratio is about 0.49. The circle is drawn at
 * 1.5 × radius so the clamped, fully clear last stop also clears the corners.
 */
private fun DrawScope.ellipseMask(pos: FloatArray, alpha: FloatArray) {
    val radius = size.width / 2f
    val ratio = size.height / size.width
    withTransform({ scale(1f, ratio, center) }) {
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = Array(pos.size) { pos[it] to Color.Black.copy(alpha = alpha[it]) },
                center = center,
                radius = radius,
            ),
            radius = radius * 1.5f,
            center = center,
            blendMode = BlendMode.DstIn,
        )
    }
}

/**
 * Draws a soft accent glow centred 270 dp below the top inset with a radius of 55% of the width. A
 * DstIn ramp then clears the top 62% of the span that starts 1 dp below the inset and keeps the
 * rest in proportion to bg's alpha toward the bottom.
 */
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

/**
 * Backdrop drawing: an accent glow resting on the bottom edge, then a mask that fades the
 * whole backdrop in from [top] downward.
 */
private fun DrawScope.drawBackdrop(top: Dp, colors: VelteroColors) {
    // For a 400 × 800 area, span is 300 and squash is 160 / 300 ≈ 0.53. The glow becomes an oval
    // 300 px wide and 160 px tall around the bottom centre, so only its upper half falls inside.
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
    // Each dp offset is scaled by density and placed below top. At density 2, top 50 px and height
    // 1000 px, 115 dp maps to (230 + 50) / 1000 = 0.28 with alpha 0.4. The leading transparent
    // stop and the 0-alpha first ramp stop clear everything above top.
    val stops = listOf(0f to Color.Transparent) + ramp.map { (offset, alpha) ->
        ((offset * density + topPx) / size.height).coerceIn(0f, 1f) to Color.Black.copy(alpha = alpha)
    }
    drawRect(Brush.verticalGradient(*stops.toTypedArray()), blendMode = BlendMode.DstIn)
}

/**
 * Radial gradient whose alpha falls from [peak] at the centre to zero at [radius] along a
 * smoothstep curve, sampled in 11 stops.
 */
fun easedRadial(color: Color, peak: Float, center: Offset, radius: Float): Brush {
    // The fade is 1 minus smoothstep. At t = 0.5 it gives 0.5 × peak, and at t = 0.3 it gives 1 −
    // 0.09 × 2.4 = 0.784 × peak.
    val stops = Array(11) { i ->
        val t = i / 10f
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
    // on is false during a server change even while the tunnel stays On. The plate then shows the
    // skeleton instead of the old country.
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
            // A flag needs a live connection and a non-empty country code. Every other case shows
            // the automatic badge.
            on && u.country.isNotEmpty() -> Flag(u.country, 36.dp)
            else ->
                // The badge spins only while connecting or changing servers.
                AutoBadge(busy && !model.platform.reduceMotion())
        }

        Column(Modifier.weight(1f)) {
            OneLine(tx["home.autoLabel"], T.onest(12), c.muted)
            when {
                // The skeleton and its 5 dp and 4 dp spacers take the place of the 16 sp country
                // line while busy.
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
            loading = model.changingServer
        ) { model.changeServer() }
    }
}

/**
 * The automatic-country badge: a refresh arc with two small ticks, rotating while [spin].
 */
@Composable
private fun AutoBadge(spin: Boolean) {
    val c = Veltero.colors
    // The badge turns once every 2.1 s at constant speed. When spin is false the angle stays 0 and
    // no infinite transition is created.
    val angle = if (spin) {
        rememberInfiniteTransition(label = "auto").animateFloat(
            0f, 360f,
            infiniteRepeatable(tween(2100, easing = LinearEasing)), label = "auto-angle"
        ).value
    } else 0f

    Canvas(
        Modifier
            .size(36.dp)
            .border(1.dp, c.border, RoundedCornerShape(12.dp))
            // Rotate the whole mark as one layer.
            .graphicsLayer { rotationZ = angle }
    ) {
        val stroke = 2.1.dp.toPx()
        // The arc radius is 27% of the smaller side, about 9.7 dp on the 36 dp badge.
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
        // The arc ends at 18° + 246° = 264°. The tick runs along that radius from 82% of it out to
        // the arc, marking the arc's end.
        val head = (18f + 246f) * (PI / 180.0)
        val cos = cos(head).toFloat()
        val sin = sin(head).toFloat()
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
        // These two short strokes sit at fixed fractions of the badge and use onAccent at 0.52
        // alpha.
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

@Composable
private fun SubCard(model: AppModel) {
    val c = Veltero.colors
    val t = model.texts
    val shape = RoundedCornerShape(16.dp)
    Column(Modifier.fillMaxWidth().shadow1(shape).clip(shape).background(c.surface).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        val main = model.main
        // While main is null, the card shows only the skeleton rows and returns from the Column
        // content, so no title, button or promo line is composed.
        if (main == null) {
            // Placeholder while the main info is loading
            Skeleton(Modifier.width(160.dp).height(14.dp)); VSpace(10.dp)
            Skeleton(Modifier.width(220.dp).height(12.dp)); VSpace(18.dp)
            Skeleton(Modifier.fillMaxWidth().height(52.dp), radius = 26.dp)
            return@Column
        }
        val d = fmtDays(model.daysLeft); val hasTg = t.link("telegram") != null
        // As a when expression, it must cover every SubKind. Each branch pairs a title with a
        // description, and the days text is placed into both the Active and Trial descriptions.
        val (title, desc) = when (model.sub) {
            SubKind.Active -> t.get("home.thanksTitle") to t.fmt("home.subEndsIn", "days" to d)
            SubKind.Trial -> t.get("home.trialOnTitle") to t.fmt("home.trialEndsIn", "days" to d)
            SubKind.TrialAvailable -> t.fmt("home.trialAvailTitle", "trial" to model.trialText) to t.get("home.trialAvailDesc")
            SubKind.TrialEnded -> t.get("home.trialEndedTitle") to t.get("home.trialEndedDesc")
            SubKind.None -> t.get("home.subNoneTitle") to t.get("home.subNoneDesc")
        }
        OneLine(title, T.onest(16, FontWeight.SemiBold, 1.3f), c.text, align = TextAlign.Center)
        VSpace(4.dp)
        Txt(desc, T.onest(14, FontWeight.Normal, 1.4f), c.muted, align = TextAlign.Center)
        // Button label, optional icon and action for the current subscription state
        val card = when (model.sub) {
            // Active and Trial get a button only when a telegram link exists. Otherwise card stays
            // null and no button or spacer is shown.
            SubKind.Active, SubKind.Trial -> if (hasTg) Triple(t.get("home.subTelegram"), null) { model.openTelegram() } else null
            SubKind.TrialAvailable -> Triple(t.get("home.trialAvailBtn"), Ic.gift) {
                model.dialog = Dialog.Trial
            }
            SubKind.TrialEnded -> Triple(t.get("home.trialEndedBtn"), Ic.card) { model.openPaywall() }
            SubKind.None -> Triple(t.get("home.subConnect"), Ic.power) { model.openPaywall() }
        }
        if (card != null) {
            VSpace(16.dp)
            Btn(card.first, BtnKind.Tonal, Modifier.fillMaxWidth(), card.second, onClick = card.third)
        }
        val promo = model.main?.promo
        // The promo counter appears only while a trial is on offer and main carries promo data.
        if (model.sub == SubKind.TrialAvailable && promo != null) {
            VSpace(10.dp)
            Txt(t.fmt("home.promoLeft", "left" to promo.left.toString(), "total" to promo.total.toString()),
                T.onest(13, FontWeight.Medium, 1.4f), c.accentInk, align = TextAlign.Center)
        }
    }
}

@Composable
private fun TransferCodeCard(code: String, texts: Texts, onCopy: () -> Unit) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(16.dp)
    // The whole card is one tap target that runs onCopy. Grouping in threes turns "ABCDEFGH" into
    // "ABC DEF GH".
    Column(
        Modifier
            .fillMaxWidth()
            .shadow1(shape)
            .clip(shape)
            .background(c.surface)
            .press(pressScale = 1f, onClick = onCopy)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Code shown in groups of three characters
        OneLine(
            code.chunked(3).joinToString(" "),
            T.mono(26).copy(letterSpacing = 6.sp),
            c.text,
            align = TextAlign.Center,
        )
        VSpace(8.dp)
        Txt(texts["home.transferDesc"], T.onest(13, lh = 1.4f), c.muted, align = TextAlign.Center)
    }
}

@Composable
fun Notice(title: String, desc: String, icon: ImageVector, tone: Color, onClick: (() -> Unit)? = null) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(16.dp)
    // The tile is blended from the surface toward tone: 12% in the dark theme and 8% in the light
    // theme. The press handling and trailing chevron appear only when onClick is given.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                lerp(c.surface, tone, if (c.isDark) 0.12f else 0.08f),
            )
            .let { if (onClick != null) it.press(pressScale = 1f, onClick = onClick) else it }
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, tone, 24.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(title, T.onest(15, FontWeight.SemiBold), c.text)
            Txt(desc, T.onest(13, lh = 1.4f), c.muted)
        }
        if (onClick != null) Icon(Ic.chev, c.muted, 20.dp)
    }
}

@Composable
private fun EndingNotice(m: AppModel, leftSec: Long) {
    val t = m.texts
    val trial = m.sub == SubKind.Trial
    // The title comes from endingTitle with the seconds left. The description depends on whether
    // the subscription is a trial, and a tap opens the paywall.
    Notice(endingTitle(t, leftSec, trial), t.get(if (trial) "home.endsTrialBtn" else "home.endsSubBtn"), Ic.card, Veltero.colors.warning) { m.openPaywall() }
}

@Composable
fun UpdateNotice(m: AppModel) {
    val t = m.texts
    val c = Veltero.colors
    val u = m.update
    val title = t.fmt("update.availableTitle", "v" to u.latest)
    // The checks run in order. Quitting or installing wins over download progress. An error notice
    // is tappable and restarts the update. A requested update in the "ready" state shows the
    // installing text. Any other state, including "ready" without a request, shows the tappable
    // notice that opens the update.
    when {
        m.updateQuitting || u.state == "installing" ->
            Notice(title, t.get(if (m.platform.coreInstallsUpdates) "update.installingDesktop" else "update.installing"), Ic.refresh, c.accent)
        u.state == "downloading" ->
            Notice(title, t.fmt("update.downloading", "p" to u.percent.toString()), Ic.refresh, c.accent)
        u.state == "error" ->
            Notice(title, t.fmt("update.errorDesc", "e" to updateErrorText(t, u.errorCode, u.error)), Ic.warn, c.danger) { m.startUpdate() }
        m.updateRequested && u.state == "ready" ->
            Notice(title, t.get("update.installing"), Ic.refresh, c.accent)
        else -> {
            // Non-blank release notes select the description that mentions notes.
            val sub = if (u.notes.isNotBlank()) "update.availableNotes" else "update.availableDesc"
            Notice(title, t.get(sub), Ic.refresh, c.accent) { m.openUpdate() }
        }
    }
}

/** Текст для кода ошибки обновления. [fallback] — сырое сообщение (на случай незнакомого кода). */
fun updateErrorText(t: Texts, code: String, fallback: String): String = when (code) {
    "no_network" -> t.get("update.errNetwork")
    "bad_file" -> t.get("update.errBadFile")
    "install_failed" -> t.get("update.errInstall")
    "update_not_applied" -> t.get("update.errApply")
    else -> fallback.ifEmpty { t.get("update.errGeneric") }
}
