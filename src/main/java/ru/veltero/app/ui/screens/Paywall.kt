/*
 * Renders the subscription paywall as a bottom sheet whose body depends on PaywallState.step. The
 * Choose and Loading steps share the plan picker and its payment buttons, Waiting shows progress
 * while an external payment is pending, and Success confirms the purchase. All state lives in
 * AppModel and PaywallState, and the composables only read it and forward taps to AppModel methods
 * such as pickPlan, pay, reopenPayment and paySuccessDone. Per-month prices and discount
 * percentages are worked out here from each Plan's days and priceRub through the months and
 * perMonthRub helpers.
 */
package ru.veltero.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

import ru.veltero.app.AppModel
import ru.veltero.app.PaywallState
import ru.veltero.app.fmtDate
import ru.veltero.app.fmtRub
import ru.veltero.app.periodOf
import ru.veltero.app.core.Plan
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.CloseRound
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.Logo
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Spinner
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.cssShadow
import ru.veltero.app.ui.press
import ru.veltero.app.ui.shadow2
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

/**
 * Converts a plan's length to whole 30-day months, rounded to nearest and never below 1, so
 * perMonthRub cannot divide by zero; 90 days gives 3, 365 days gives 12.17 rounded to 12, and 10
 * days gives 0 raised to 1.
 */
private fun Plan.months(): Int = (days / 30.0).roundToInt().coerceAtLeast(1)
/**
 * Integer division drops the remainder, so 1000 rubles over 3 months shows as 333 per month.
 */
private fun Plan.perMonthRub(): Int = priceRub / months()

/**
 * Entry point of the sheet: a header with logo, title and close button sits above a body chosen by
 * the current payment step.
 */
@Composable
fun PaywallSheet(m: AppModel, pw: PaywallState) {
    val c = Veltero.colors
    val s = m.texts
    val sheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    Column(
        Modifier.fillMaxSize().shadow2(sheetShape)
            .clip(sheetShape).background(c.bg),
    ) {
        Row(
            Modifier.fillMaxWidth().height(72.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty box as wide as the close button on the right, so the weighted
            // logo-and-title row stays centred on the sheet.
            Spacer(Modifier.size(44.dp))
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Logo(36.dp, 10.dp)
                OneLine(s["pay.title"], T.onest(20, FontWeight.Bold, letterSpacing = (-0.3).sp), c.text)
            }
            // Closing is offered in every step, including Loading and Waiting.
            CloseRound(44.dp) { m.closePaywall() }
        }

        // Loading reuses the Choose layout, so the plan list stays visible while the payment
        // request runs and only the card button changes to a spinner.
        when (pw.step) {
            PaywallState.Step.Choose, PaywallState.Step.Loading -> Choose(m, pw)
            PaywallState.Step.Waiting -> Waiting(m, pw)
            PaywallState.Step.Success -> Success(m)
        }
    }
}

/**
 * Plan picker, price summary, feature list and error box in a scrolling area, with payment buttons
 * pinned below it. Because this extends ColumnScope, weight(1f) on the scroll column lets it fill
 * whatever height the pinned buttons leave.
 */
@Composable
private fun ColumnScope.Choose(m: AppModel, pw: PaywallState) {
    val c = Veltero.colors
    val s = m.texts
    val plans = m.plans()
    // Null when pw.plan matches no plan code; the price summary and all payment buttons are then
    // left out.
    val selected = plans.firstOrNull { it.code == pw.plan }

    Column(
        Modifier.weight(1f).fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 24.dp),
    ) {
        OneLine(s["pay.choose"], T.onest(18, FontWeight.Bold), c.text)
        VSpace(20.dp)
        // With no plans, a spinner shows while m.mainLoading is set; otherwise an error text
        // appears with a retry button that calls reloadPlans.
        if (plans.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (m.mainLoading) {
                    Spinner(c.muted)
                } else {
                    Txt(s["pay.plansError"], T.onest(14), c.muted, align = TextAlign.Center)
                    VSpace(12.dp)
                    Btn(s["home.retry"], BtnKind.Tonal, onClick = { m.reloadPlans() })
                }
            }
        } else {
            // самый короткий тариф — база для расчёта выгоды, самый длинный — «лучший»
            val monthly = plans.minByOrNull { it.days }!!
            // This branch runs only for a non-empty list, so both lookups find a plan; with a
            // single plan, monthly and best are the same plan and its saving is 0.
            val best = plans.maxByOrNull { it.days }!!
            // Saving against the shortest plan's per-month price, rounded; with monthly at 300 per
            // month and a yearly plan at 2400 (200 per month), 100 - 200*100/300 = 33.3 gives 33.
            // A plan dearer per month gets a negative value and so no discount badge.
            fun savePct(p: Plan): Int =
                if (p == monthly) 0
                else (100 - p.perMonthRub() * 100.0 / monthly.perMonthRub()).roundToInt()
            // A badge from s.planBadge takes priority. Otherwise the first matching rule wins, so
            // a plan of 85 to 95 days is labelled popular even when it is also the longest, and
            // the best label goes only to the longest plan with a positive saving.
            fun badgeFor(p: Plan): String =
                s.planBadge(p.code) ?: when {
                    p.days in 85..95 -> s["pay.popular"]
                    p == best && savePct(p) > 0 -> "${s["pay.best"]} −${savePct(p)}%"
                    savePct(p) > 0 -> "−${savePct(p)}%"
                    else -> ""
                }

            // Lays plans out two per row with 10 dp between rows; five plans give rows of 2, 2 and
            // 1.
            plans.chunked(2).forEachIndexed { ri, row ->
                if (ri > 0) VSpace(10.dp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { p ->
                        PlanCard(
                            p, badgeFor(p), p.code == pw.plan, Modifier.weight(1f),
                            onClick = { m.pickPlan(p.code) },
                        )
                    }
                    // A lone card in the last row gets a weighted spacer beside it, so it keeps
                    // half the width instead of stretching across.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }

            if (selected != null) {
                VSpace(26.dp)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // A large per-month figure followed by the ruble sign and the per-month label,
                    // all bottom-aligned; the bottom paddings raise the smaller texts relative to
                    // the 64 sp number.
                    BasicText(
                        fmtRub(selected.perMonthRub()),
                        style = T.exo(64, FontWeight.Bold, (-1).sp).copy(color = c.text, lineHeight = 64.sp),
                    )
                    Spacer(Modifier.size(6.dp))
                    BasicText("₽", modifier = Modifier.padding(bottom = 10.dp),
                        style = T.onest(30, FontWeight.Bold).copy(color = c.muted),
                    )
                    Spacer(Modifier.size(6.dp))
                    BasicText(s["pay.perMonth"], modifier = Modifier.padding(bottom = 12.dp),
                        style = T.onest(18).copy(color = c.muted),
                    )
                }
                VSpace(8.dp)
                // A one-month plan reads as its full price every month; longer plans fill the
                // pay.forPeriod template with the total and periodOf(days).
                Txt(
                    if (selected.months() == 1)
                        "${fmtRub(selected.priceRub)} ₽ ${s["pay.everyMonth"]}"
                    else s.fmt("pay.forPeriod",
                        "total" to fmtRub(selected.priceRub),
                        "period" to periodOf(selected.days)),
                    T.onest(14, FontWeight.Bold), c.text,
                    modifier = Modifier.fillMaxWidth(), align = TextAlign.Center,
                )
            }
        }

        // The feature lines come from four fixed text keys and appear whether or not plans loaded.
        VSpace(26.dp)
        Column(Modifier.padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            listOf("pay.f1", "pay.f2", "pay.f3", "pay.f4").forEach { key ->
                Txt(s[key], T.onest(14), c.text)
            }
        }

        // The error box appears only for a non-empty pw.error, tinted 12% of the way from the
        // surface colour toward the warning colour.
        if (pw.error.isNotEmpty()) {
            VSpace(20.dp)
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(lerp(c.surface, c.warning, 0.12f))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Ic.warn, c.warning, 24.dp)
                Txt(pw.error, T.onest(14, lineHeight = 1.4f), c.text,
                    modifier = Modifier.weight(1f))
            }
        }
    }

    // Кнопки оплаты — внизу листа, вне прокрутки.
    if (selected != null) {
        // This block sits outside the scroll column, so it stays at the bottom of the sheet
        // however long the plan list is.
        Column(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
        ) {
            // Only the Loading step counts as paying. It disables both payment presses and swaps
            // the card button's icon, label and price for a spinner and a loading label.
            val paying = pw.step == PaywallState.Step.Loading
            val cta = RoundedCornerShape(50)
            // Card payment button: the shadow comes first, then the clip to the pill shape, then
            // the accent gradient drawn behind the content; a press calls m.pay with "card".
            Row(
                Modifier.fillMaxWidth().height(60.dp)
                    .cssShadow(
                        cta,
                        (if (c.isDark) Color.Black else c.shadowInk).copy(alpha = if (c.isDark) 0.50f else 0.28f),
                        blur = 28.dp, dy = 10.dp,
                    )
                    .clip(cta)
                    .drawBehind { drawRect(c.accentGradient(size.width, size.height)) }
                    .press(enabled = !paying, hoverTint = Color.White.copy(alpha = 0.06f),
                        onClick = { m.pay("card") })
                    .padding(start = 22.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (paying) {
                    Spinner(c.onAccent, size = 20.dp)
                    OneLine(
                        s["pay.loading"], T.onest(16, FontWeight.SemiBold), c.onAccent,
                        Modifier.weight(1f),
                    )
                } else {
                    Icon(Ic.card, c.onAccent, 24.dp)
                    OneLine(
                        s["pay.go"], T.onest(16, FontWeight.SemiBold), c.onAccent,
                        Modifier.weight(1f),
                    )
                    // A darkened pill inside the button showing the full price of the selected
                    // plan, not the per-month figure.
                    Box(
                        Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.22f))
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                    ) {
                        OneLine(
                            "${fmtRub(selected.priceRub)} ₽",
                            T.onest(16, FontWeight.Bold), c.onAccent,
                        )
                    }
                }
            }
            VSpace(14.dp)
            // СБП — второй способ оплаты; пока идёт запрос (paying), нажатие отключено.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .press(enabled = !paying, pressScale = 1f, hoverTint = null, onClick = { m.pay("sbp") }),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            ) {
                // значок СБП — квадрат с круговым градиентом
                Box(
                    Modifier.size(18.dp).clip(RoundedCornerShape(4.dp)).background(
                        Brush.sweepGradient(
                            listOf(
                                Color(0xFF5B57A2), Color(0xFFD90751), Color(0xFFFAB718),
                                Color(0xFF0FA8E0), Color(0xFF5B57A2),
                            ),
                        ),
                    ),
                )
                // The SBP label is underlined and followed by the same full price; a press
                // anywhere on the row calls m.pay with "sbp".
                BasicText(
                    buildAnnotatedString {
                        withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append(s["pay.sbp"]) }
                        append(" · ${fmtRub(selected.priceRub)} ₽")
                    },
                    style = T.onest(15).copy(color = c.muted),
                )
            }
            VSpace(12.dp)
            // юридическая строка; ссылка на оферту нажимается, только если она задана
            BasicText(
                buildAnnotatedString {
                    // Legal text, a space, the offer title in accent colour and underlined, then a
                    // full stop, all as one centred block.
                    append(s["pay.legal"]); append(" ")
                    withStyle(SpanStyle(color = c.accentInk, textDecoration = TextDecoration.Underline)) {
                        append(s["pay.offer"])
                    }
                    append(".")
                },
                modifier = Modifier.fillMaxWidth()
                    .let {
                        // The whole legal line becomes pressable, opening the link through
                        // m.openLink, only when s.link returns a value for "offer".
                        if (s.link("offer") != null)
                            it.press(pressScale = 1f, hoverTint = null, onClick = { m.openLink("offer") })
                        else it
                    },
                style = T.onest(12).copy(
                    color = c.muted,
                    textAlign = TextAlign.Center, lineHeight = 18.sp,
                ),
            )
        }
    }
}

/**
 * Card for one plan, showing its title, per-month price and badge. Its background and border
 * colours follow the selected flag, and a press calls onClick.
 */
@Composable
private fun PlanCard(
    p: Plan, badge: String, selected: Boolean,
    modifier: Modifier, onClick: () -> Unit,
) {
    val c = Veltero.colors
    val cardShape = RoundedCornerShape(16.dp)
    // Both colours animate with a 200 ms tween when the selection changes; when unselected, the
    // border is still drawn at 2 dp but is transparent.
    val bg by animateColorAsState(
        if (selected) c.accentSoft else c.surface, tween(200), label = "bg",
    )
    val border by animateColorAsState(
        if (selected) c.accent else Color.Transparent, tween(200), label = "edge",
    )
    // Modifier order matters: clip comes before background and press, so the fill and anything
    // press draws stay inside the rounded shape, and border uses the same shape. Padding comes
    // last, so it insets only the texts.
    Column(
        modifier
            .heightIn(min = 86.dp)
            .clip(cardShape)
            .background(bg)
            .border(2.dp, border, cardShape)
            .press(pressScale = 0.98f, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // название — от сервера, при пустом — длительность тарифа
        OneLine(p.title.ifEmpty { periodOf(p.days) }, T.onest(16, FontWeight.SemiBold), c.text)
        // цена за месяц
        OneLine(
            "${fmtRub(p.perMonthRub())} ₽/мес", T.onest(13), c.muted,
        )
        // пустой бейдж — пробел, чтобы строка сохраняла высоту карточки
        OneLine(
            badge.ifEmpty { " " }, T.onest(11, FontWeight.Bold),
            c.accentInk,
        )
    }
}

/**
 * Pending-payment screen: a spinner, then a title and description chosen from the PaywallState
 * flags, then recovery actions until the user has returned.
 */
@Composable
private fun ColumnScope.Waiting(m: AppModel, pw: PaywallState) {
    val c = Veltero.colors
    val s = m.texts

    Column(
        Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(88.dp).clip(CircleShape).background(c.accentSoft),
            contentAlignment = Alignment.Center,
        ) {
            Spinner(c.accentInk, size = 40.dp, stroke = 3.dp)
        }
        VSpace(18.dp)
        // returnedOk switches the title from waiting for payment to checking it.
        OneLine(
            s[if (pw.returnedOk) "pay.checkTitle" else "pay.waitTitle"],
            T.heroTitle, c.text, align = TextAlign.Center,
        )
        VSpace(8.dp)
        // The first true condition wins, in this order: returnedOk, browserFailed, a non-empty
        // error, viewFailed, viewOpen. When none holds, the closed-view text is shown.
        Txt(
            when {
                pw.returnedOk -> s["pay.checkDesc"]
                pw.browserFailed -> s["pay.noBrowser"]
                pw.error.isNotEmpty() -> pw.error
                pw.viewFailed -> s["pay.waitDesc"]
                pw.viewOpen -> s["pay.viewOpen"]
                else -> s["pay.viewClosed"]
            },
            T.onest(14, lineHeight = 1.5f), c.muted,
            align = TextAlign.Center,
        )

        // Once returnedOk is set, no actions are offered, only the spinner and the check text.
        if (!pw.returnedOk) {
            VSpace(24.dp)
            // Reopening is disabled while pw.viewOpen is set.
            Btn(s["pay.reopen"], BtnKind.Tonal, modifier = Modifier.fillMaxWidth(),
                enabled = !pw.viewOpen,
                onClick = { m.reopenPayment() })
            // открыть в браузере предлагается, только если окно оплаты не отказало
            if (!pw.viewFailed) {
                VSpace(6.dp)
                Btn(s["pay.browser"], BtnKind.Text, modifier = Modifier.fillMaxWidth(),
                    onClick = { m.openPaymentInBrowser() })
            }
            VSpace(6.dp)
            // Copying the link is offered in every state before returnedOk, even when both the
            // payment view and the browser failed.
            Btn(s["pay.copyLink"], BtnKind.Text, modifier = Modifier.fillMaxWidth(),
                onClick = { m.copyPaymentLink() })
        }
    }
}

/**
 * Confirmation screen after payment. The button's label and icon depend on the tunnel state, and
 * any press goes to paySuccessDone.
 */
@Composable
private fun ColumnScope.Success(m: AppModel) {
    val c = Veltero.colors
    val s = m.texts
    val sub = m.main?.subscription
    // Falls back to 0 when there is no main data, no subscription or no expiry, which hides the
    // date line below.
    val exp = sub?.expiresAt ?: 0L
    // Off and Error both count as off; in that case the button shows the connect label with a
    // power icon instead of the plain done label.
    val tunnelOff = m.state.tunnel == Tunnel.Off || m.state.tunnel == Tunnel.Error

    Column(
        Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(88.dp)
                .cssShadow(
                    CircleShape,
                    (if (c.isDark) Color.Black else c.shadowInk).copy(alpha = if (c.isDark) 0.50f else 0.28f),
                    blur = 28.dp, dy = 10.dp,
                )
                .clip(CircleShape)
                .drawBehind { drawRect(c.accentGradient(size.width, size.height)) },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Ic.check, c.onAccent, 44.dp)
        }
        VSpace(18.dp)
        OneLine(
            s["pay.successTitle"],
            T.heroTitle, c.text, align = TextAlign.Center,
        )
        VSpace(8.dp)
        // дата окончания показывается, только если она известна
        if (exp > 0) {
            Txt(s.fmt("pay.successDesc", "date" to fmtDate(exp)),
                T.onest(14, lineHeight = 1.5f), c.muted, align = TextAlign.Center)
        }
        VSpace(28.dp)
        Btn(
            s[if (tunnelOff) "pay.successConnect" else "pay.successDone"],
            BtnKind.Primary,
            icon = if (tunnelOff) Ic.power else null,
            modifier = Modifier.fillMaxWidth(),
            onClick = { m.paySuccessDone() },
        )
    }
}
