package ru.veltero.app.ui.screens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale
import ru.veltero.app.AppModel
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

/**
 * The tab bar floats over content, so scrolled screens end with this much blank space to keep
 * their last item reachable.
 */
val TabBarClearance = 104.dp

// Easings: a plain 350 ms colour tween, an overshooting click curve and the ring-load curve.
private val EaseColor = tween<Color>(350)

/**
 * The second control point's y of 1.6 overshoots past the target before settling at 1.
 */
private val ClickEase = CubicBezierEasing(0.3f, 1.6f, 0.5f, 1f)

private val RingEase = CubicBezierEasing(0.45f, 0f, 0.2f, 1f)

@Composable
fun HomeScreen(m: AppModel, windowHeight: Dp) {
  val texts = m.texts
  val state = m.state
  val scroll = rememberScrollState()

  Column(
    Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    VSpace(4.dp)
    Wordmark(texts.get("brand"))
    // Adaptive spacing: 10% of the window height, kept between 48 and 92 dp.
    VSpace((windowHeight.value * 0.10f).coerceIn(48f, 92f).dp)

    // Map with the hero pill stacked on top of it in one centred box.
    Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
      WorldMap(state.tunnel, m.platform.reduceMotion())
      HeroPill(m)
    }

    VSpace(8.dp)
    UnderPill(m)
    VSpace(18.dp)
    ServerPlate(m)

    // The "subscription ends soon" warning, shown only while an end time is known.
    val endingSoon = m.endingSoon
    // The local copy lets the compiler smart-cast endingSoon to non-null for the call below.
    if (endingSoon != null) { VSpace(16.dp); EndingNotice(m, endingSoon) }

    val update = m.update
    // A mandatory update never shows the notice here, even when it is available.
    if (update.available && !update.mandatory) {
      VSpace(16.dp)
      ru.veltero.app.ui.screens.UpdateNotice(m)
    }

    // Transfer code section; hidden while there is no code or it is empty.
    val transferCode = m.main?.transferCode.orEmpty()
    if (transferCode.isNotEmpty()) {
      SectionLabel(texts.get("home.transferTitle"), top = 28.dp)
      // Keyed on m, the same lambda instance is reused across recompositions and replaced only
      // when the model changes.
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
  val accentCount = 2
  Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.Center) {
    BasicText(
      buildAnnotatedString {
        // A brand shorter than two characters is drawn entirely in the accent colour. take and
        // drop never throw on short or empty strings, so an empty brand draws nothing.
        withStyle(SpanStyle(color = colors.accent)) { append(upper.take(accentCount)) }
        withStyle(SpanStyle(color = colors.text)) { append(upper.drop(accentCount)) }
      },
      modifier = Modifier.padding(start = 5.dp),
      style = T.wordmark,
    )
  }
}
