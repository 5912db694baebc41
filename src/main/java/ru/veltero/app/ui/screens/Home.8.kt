package ru.veltero.app.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.theme.Veltero

// Draws the bolt icon on an accent-coloured circle and animates its alpha when pulse is true.
@Composable
private fun AutoBadge(pulse: Boolean) {
  val colors = Veltero.colors
  // Each cycle fades from 1 to 0.45 over 700 ms, then back, for 1.4 s a round. The transition
  // exists only while pulse is true, so turning pulse back on restarts it at full alpha.
  val boltAlpha = if (pulse)
    rememberInfiniteTransition("bolt").animateFloat(1f, 0.45f,
      infiniteRepeatable(tween(700, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "a").value
  else 1f
  Box(Modifier.size(36.dp).clip(CircleShape).background(colors.accentGradient(36f, 36f)), contentAlignment = Alignment.Center) {
    // Alpha goes on the layer, so only the bolt fades while the circle stays opaque.
    Icon(Ic.bolt, colors.onAccent, 18.dp, Modifier.graphicsLayer { alpha = boltAlpha })
  }
}
