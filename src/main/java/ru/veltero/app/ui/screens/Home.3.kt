package ru.veltero.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.veltero.app.AppModel
import ru.veltero.app.Texts
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.cssShadow
import ru.veltero.app.ui.press
import ru.veltero.app.ui.theme.VelteroColors
import ru.veltero.app.ui.theme.T

/**
 * Draws the 80dp hero pill: optional glint, pressable background, status circle, label and status
 * subline. The card width comes from the given scope's maxWidth.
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
    sweepTime: Long,
    sweepProgress: Float,
    glint: MutableFloatState,
    disk: State<Color>,
    bgBrush: State<Color>,
    strokeBrush: State<Color>,
    circleGlow: State<Color>,
    connectingAnim: Boolean,
    arc: Animatable<Float, AnimationVector1D>,
    accentColor: State<Color>,
    ic: State<Color>,
    label: String,
    tx: Texts,
    cs: CoreState,
    subColor: State<Color>,
    BoxWithConstraints: BoxWithConstraintsScope,
) {
            // The pill is never wider than 296dp.
            val cardW = if (BoxWithConstraints.maxWidth < 296.dp) BoxWithConstraints.maxWidth else 296.dp
            Box(Modifier.width(cardW).height(80.dp), contentAlignment = Alignment.TopStart) {
                // Blurred glint behind the pill, only while connecting in the dark theme.
                if (colors.isDark() && sweepPhase.value > 0f && tunnel == Tunnel.Connecting) {
                    Canvas(
                        Modifier.matchParentSize()
                            .graphicsLayer { alpha = sweepPhase.value * 0.3f }
                            .then(Modifier.graphicsLayer {
                                // Render effects apply only on Android 12 and later; on older
                                // versions the glint draws without blur.
                                renderEffect = BlurEffect(7.dp.toPx(), 7.dp.toPx())
                            })
                    ) {
                        drawGlint(glint.floatValue, Color.White, 1f, 3.dp.toPx(), 3.dp.toPx())
                    }
                }
                // The shadow comes before the clip, so it is drawn outside the shape instead of
                // being cut away; the background comes after the clip, so it follows the rounded
                // corners.
                val pillModifier = Modifier
                    .matchParentSize()
                    .cssShadow(shape, disk.value, 28.dp, if (shuddering) 12.dp else 10.dp, if (shuddering) (-14).dp else (-16).dp)
                    .clip(shape)
                    .background(bgBrush.value)
                    .border(1.dp, strokeBrush.value, shape)
                    // Pressing is blocked while checking, and while a power change is busy
                    // unless a connection is pending or in progress.
                    .press(interactionSource = null,
                        enabled = !stillChecking && (!model.powerBusy || model.connectPending || tunnel==Tunnel.Connecting), onClick = { model.power() })
                Row(
                    pillModifier
                        .drawWithContent {
                            // Placed before padding, so this drawing covers the whole pill rather
                            // than only the padded area.
                            heroPillContentDraw(sweepPhase, sweepTime, sweepProgress, glint, this)
                        }
                        .padding(start = 14.dp, end = 22.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(52.dp).clip(CircleShape).background(circleGlow.value),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The ring also shows while still checking, whatever the tunnel state, and
                        // is drawn before the icon so the icon sits on top.
                        if (tunnel == Tunnel.Connecting || stillChecking) ConnectingRing(accentColor.value, connectingAnim)
                        // Connecting and Off both use the off icon.
                        val built = when (tunnel) {
                            Tunnel.On -> Ic.heroOn
                            Tunnel.Error -> Ic.heroError
                            else -> Ic.heroOff
                        }
                        // The icon grows and rises into place as the animation reaches 1.
                        Icon(built, ic.value, 26.dp, Modifier.graphicsLayer {
                            val fading = arc.value
                            // Scale runs from 0.82 at arc 0 to 1 at arc 1, for example 0.91 at
                            // 0.5.
                            val scale = 0.82f + 0.18f * fading
                            scaleX = scale; scaleY = scale
                            // Offset runs from 3dp below at arc 0 to none at arc 1.
                            translationY = (1f - fading) * 3.dp.toPx()
                        })
                    }
                    // Takes the width left after the padding, circle and gap: at 296dp that is 296
                    // − 14 − 22 − 52 − 14 = 194dp.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start) {
                        OneLine(label,
                            style = T.exo(19, letterSpacing = 0.2.sp, lineHeight = 1.2f), color = accentColor.value)
                        when (tunnel) {
                            Tunnel.On -> Timer(cs.connectedAt, subColor.value)
                            // A missing subscription gets its own title; any other error code gets
                            // the generic one.
                            Tunnel.Error -> OneLine(
                                tx[if (cs.errorCode == "no_subscription") "home.noSubTitle" else "home.errorTitle"],
                                T.onest(13, lineHeight = 1.25f), subColor.value
                            )
                            // When off, only the label is shown.
                            Tunnel.Off -> {}
                            Tunnel.Connecting -> OneLine(tx["home.connectingSub"],
                                T.onest(13, lineHeight = 1.25f), subColor.value)
                        }
                    }
                }
            }
}
