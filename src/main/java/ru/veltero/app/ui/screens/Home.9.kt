package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import ru.veltero.app.fmtDays
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Skeleton
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

@Composable
private fun SubCard(model: AppModel) {
    val c = Veltero.colors
    val t = model.texts
    val shape3 = RoundedCornerShape(16.dp)
    Column(Modifier.fillMaxWidth().shadow1(shape3).clip(shape3).background(c.surface).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        val main = model.main
        if (main == null) {
            // Placeholder while the main info is loading
            Skeleton(Modifier.width(160.dp).height(14.dp)); VSpace(10.dp)
            Skeleton(Modifier.width(220.dp).height(12.dp)); VSpace(18.dp)
            Skeleton(Modifier.fillMaxWidth().height(52.dp), radius = 26.dp)
            // Returning from the Column lambda leaves only the skeleton on the card: no title,
            // description or button is drawn until main info loads.
            return@Column
        }
        // The formatted days are used only by the Active and Trial descriptions; hasTg is true
        // when a telegram link exists.
        val d = fmtDays(model.daysLeft); val hasTg = t.link("telegram") != null
        // Neither when has an else branch, so a new SubKind value must be handled here before this
        // compiles.
        val (title, desc) = when (model.sub) {
            SubKind.Active -> t.get("home.thanksTitle") to t.fmt("home.subEndsIn", "days" to d)
            SubKind.Trial -> t.get("home.trialOnTitle") to t.fmt("home.trialEndsIn", "days" to d)
            SubKind.TrialAvailable -> t.fmt("home.trialAvailTitle", "trial" to model.trialText) to t.get("home.trialAvailDesc")
            SubKind.TrialEnded -> t.get("home.trialEndedTitle") to t.get("home.trialEndedDesc")
            SubKind.None -> t.get("home.subNoneTitle") to t.get("home.subNoneDesc")
        }
        OneLine(title, T.onest(16, FontWeight.SemiBold, 1.3f), c.text, alignText = TextAlign.Center)
        VSpace(4.dp)
        Txt(desc, T.onest(14, null, 1.4f), c.muted, ta = TextAlign.Center)
        // Button label, optional icon and action for the current subscription state
        val card = when (model.sub) {
            // Without a telegram link, Active and Trial return null, so the card shows no button.
            SubKind.Active, SubKind.Trial -> if (hasTg) Triple(t.get("home.subTelegram"), null) { model.openTelegram() } else null
            SubKind.TrialAvailable -> Triple(t.get("home.trialAvailBtn"), Ic.gift) {
                model.setDialog(Dialog.Trial)
            }
            SubKind.TrialEnded -> Triple(t.get("home.trialEndedBtn"), Ic.card) { model.openPaywall() }
            SubKind.None -> Triple(t.get("home.subConnect"), Ic.power) { model.openPaywall() }
        }
        if (card != null) {
            // The spacer is added only with the button, so a card without one has no empty gap.
            VSpace(16.dp)
            Btn(card.first, BtnKind.Tonal, Modifier.fillMaxWidth(), card.second, onClick = card.third)
        }
        val promo = model.main?.promo
        // The promo counter shows only for an available trial and a non-null promo, e.g. left 3 of
        // total 10.
        if (model.sub == SubKind.TrialAvailable && promo != null) {
            VSpace(10.dp)
            Txt(t.fmt("home.promoLeft", "left" to promo.left.toString(), "total" to promo.total.toString()),
                T.onest(13, FontWeight.Medium, 1.4f), c.accentInk, ta = TextAlign.Center)
        }
    }
}
