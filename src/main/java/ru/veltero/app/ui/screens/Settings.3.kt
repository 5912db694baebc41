package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.Dialog
import ru.veltero.app.SubKind
import ru.veltero.app.Texts
import ru.veltero.app.fmtDateYear
import ru.veltero.app.fmtDays
import ru.veltero.app.fmtRub
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Footnote
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.ListRow
import ru.veltero.app.ui.Logo
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.VelteroColors
import ru.veltero.app.ui.theme.T

@Composable
private fun subscriptionContent(
    texts: Texts,
    colors: VelteroColors,
    statusKey: String,
    model: AppModel,
    dateText: String,
    columnScope: ColumnScope
) {
    OneLine(texts.get("subscr.title"), T.title, colors.text, Modifier.padding(start = 4.dp, top = 4.dp, bottom = 16.dp))
    val shape = RoundedCornerShape(24.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .shadow1(shape)
            .clip(shape)
            .background(colors.surface)
            .padding(18.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Logo(48.dp, 14.dp)
            // Weight lets the text take the width left over after the fixed 48 dp logo and the 12
            // dp gap.
            Column(Modifier.weight(1f)) {
                // statusKey picks the head, status, desc and btn text keys, so each state needs
                // all four entries.
                OneLine(texts.fmt("subscr.head.$statusKey", "date" to dateText, "trial" to model.trialText), T.sheetTitle, colors.text)
                VSpace(4.dp)
                // Status dot and label colour follow the subscription state
                val accent = when (model.sub) {
                    SubKind.Active, SubKind.Trial -> colors.success
                    SubKind.TrialEnded -> colors.warning
                    else -> colors.accentInk
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(accent))
                    OneLine(texts.get("subscr.status.$statusKey"), T.onest(14, FontWeight.Medium), accent)
                }
            }
        }
        VSpace(12.dp)
        Txt(
            texts.fmt("subscr.desc.$statusKey", "days" to fmtDays(model.daysLeft)),
            T.onest(14, lineHeight = 1.45f), colors.muted)
    }
    VSpace(14.dp)
    // Only the TrialAvailable state opens the trial dialog; every other state, including an active
    // subscription, goes to the paywall.
    Btn(
        texts.get("subscr.btn.$statusKey"), BtnKind.Primary, Modifier.fillMaxWidth(),
        onClick = { if (model.sub == SubKind.TrialAvailable) model.dialog = Dialog.Trial else model.openPaywall() }
    )
    VSpace(12.dp)
    Footnote(texts.get("subscr.oneTime"))
    // A null main model hides the whole history section, while an empty payment list still shows
    // the header with an empty-state message.
    val payments = model.main?.payments
    if (payments != null) {
        SectionLabel(texts.get("subscr.history"), top = 28.dp)
        if (payments.isEmpty()) Txt(
            texts.get("subscr.empty"), T.onest(14), colors.muted,
            Modifier.fillMaxWidth().padding(vertical = 24.dp), TextAlign.Center)
        else Group {
            // The index suppresses the divider above the first row only.
            payments.forEachIndexed { idx, p ->
                val date = if (p.at > 0) fmtDateYear(p.at) else "—"
                // A blank title gets no subtitle line rather than a bare prefix.
                ListRow(date, null, p.title.takeIf { it.isNotEmpty() }?.let { "Оплата за $it" }, null, false,
                    showDivider = idx > 0,
                    leading = { Box(Modifier.size(40.dp).clip(CircleShape).background(colors.accentSoft), contentAlignment = Alignment.Center) {
                        Icon(Ic.card, colors.accentInk, 20.dp)
                    } },
                    trailing = { OneLine("${fmtRub(p.amountRub)} ₽", T.onest(16, FontWeight.Bold), colors.text) })
            }
        }
    }
}
