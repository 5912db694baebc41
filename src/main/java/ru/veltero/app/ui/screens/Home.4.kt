package ru.veltero.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.veltero.app.fmtTimer
import ru.veltero.app.nowMillis
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.theme.T

private val RingEase = CubicBezierEasing(0.45f, 0f, 0.2f, 1f)

// Таймер подключения: обновляется на границе каждой секунды
@Composable
private fun Timer(connectedAt: Long, color: Color) {
    var now by remember { mutableLongStateOf(nowMillis()) }
    LaunchedEffect(connectedAt) {
        // Sleeps only until the next whole second, so ticks stay on second boundaries: at now =
        // 12340 ms the delay is 660 ms.
        while (true) { now = nowMillis(); delay(1000L - now % 1000L) }
    }
    // connectedAt is compared with now / 1000, so it is in seconds; zero or negative shows a zero
    // timer.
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
    // With reduce, no infinite transition is created, so no animation frames run.
    val p = if (reduce) 0.3f else {
        val t by rememberInfiniteTransition(label = "ring")
            .animateFloat(0f, 1f, infiniteRepeatable(tween(1800, easing = RingEase)), label = "p")
        t
    }
    Canvas(Modifier.size(52.dp)) {
        val sw = 2.5.dp.toPx()
        // Half the stroke width is inset so the stroke stays inside the 52 dp canvas.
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
private val GLINT_ALPHA = floatArrayOf(0f, 0f, 0.55f, 1f, 0.55f, 0f, 0f)

private fun cornerA(angleDeg: Float): Float {
    // Double modulo folds negative angles into [0, 180): −30 becomes 150. Because the profile
    // repeats every 180°, it gives two opposite spots.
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
    val brush = Brush.sweepGradient(
        *Array(73) { i ->
            val f = i / 72f
            // 73 stops at 5° steps; the first and last stop land on the same folded angle, so the
            // gradient has no seam at the wrap point.
            f to color.copy(alpha = baseAlpha * cornerA(360f * f + 90f - angleDeg))
        }, center = center
    )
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
    // Content is drawn first so the glint lies on top of it.
    drawContent()
    if (glow.value > 0f)
        drawGlint(heroPillLambda9(state), color, glintBase * glow.value, 1.5.dp.toPx())
}
