package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.SubKind
import ru.veltero.app.core.Tunnel
import ru.veltero.app.fmtBytes
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

// Content shown under the pill on the Home screen: the subscription prompt,
// the tunnel error with a server change button, or the traffic counters row.

@Composable
private fun UnderPill(model: AppModel) {
  val t = Veltero.colors
  val tr = model.texts
  val s = model.state
  // The fixed 76dp height keeps the column the same size whichever branch is shown.
  Column(
    Modifier.fillMaxWidth().height(76.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The pay prompt needs a known subscription state, no access and no trial on offer. A
    // "no_subscription" error that fails any of these drops to the next branch, which shows the
    // error without a pay button.
    if (
      model.subKnown &&
        !model.hasAccess &&
        model.sub != SubKind.TrialAvailable &&
        (s.tunnel == Tunnel.Off ||
          (s.tunnel == Tunnel.Error && s.errorCode == "no_subscription"))
    ) {
      // Red when the tunnel failed, muted when it is just off.
      Txt(tr["home.noSubTitle"], T.onest(14), if (s.tunnel == Tunnel.Error) t.danger else t.muted,
          align = TextAlign.Center)
      Btn(tr["home.noSubPay"], BtnKind.Tonal, icon = Ic.card) { model.openPaywall() }
    } else if (s.tunnel == Tunnel.Error && s.errorCode == "no_subscription") {
      Txt(s.error.ifEmpty { tr["home.noSubTitle"] }, T.onest(14), t.danger,
          align = TextAlign.Center, maxLines = 2)
    } else if (s.tunnel == Tunnel.Error) {
      Txt(s.error.ifEmpty { tr["home.errorSub"] }, T.onest(14), t.danger,
          align = TextAlign.Center, maxLines = 2)
      // The button shows a spinner while a server change is running.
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
  // "tnum" makes every digit the same width, so the counters keep their width as the values
  // change.
  val base = T.onest(14, FontWeight.Medium).copy(fontFeatureSettings = "tnum")
  Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
    BasicText("↓ ${fmtBytes(rx)}", style = base.copy(color = t.text))
    BasicText("↑ ${fmtBytes(tx)}", style = base.copy(color = t.text))
  }
}
