/*
 * Draws the settings area of the app in Compose: a settings list and the subscription, transfer,
 * about, licences and logs screens it leads to. Each screen reads its state from the shared
 * AppModel during composition. It writes back through model calls, by assigning model fields such
 * as themePref, dialog or transfer, or by pushing a Screen onto stack. Texts are looked up in
 * model.texts by key, and several keys are built from state, so every status suffix and step needs
 * matching entries. The transfer flow keeps typed input in local Compose state and hands it to the
 * model on Next, Submit or Enter; step, error and busy come back through TransferState.
 */
package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.BuildInfo
import ru.veltero.app.Screen
import ru.veltero.app.SubKind
import ru.veltero.app.ThemePref
import ru.veltero.app.fmtDate
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.Footnote
import ru.veltero.app.ui.ListRow
import ru.veltero.app.ui.ScreenTitle
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.Segmented
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.theme.Veltero
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import ru.veltero.app.ui.AppBar
import ru.veltero.app.ui.NestedScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import ru.veltero.app.Dialog
import ru.veltero.app.Texts
import ru.veltero.app.fmtDateYear
import ru.veltero.app.fmtDays
import ru.veltero.app.fmtRub
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.Logo
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.theme.VelteroColors
import ru.veltero.app.ui.theme.T
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import ru.veltero.app.TransferState
import ru.veltero.app.ui.IconBtn
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.foundation.text.selection.SelectionContainer
import ru.veltero.app.ui.Spinner

@Composable
fun SettingsScreen(m: AppModel) {
    val c = Veltero.colors
    val texts = m.texts
    val s = m.state
    val scroll = rememberScrollState()
    // The whole column scrolls as one unit. The horizontal padding comes after verticalScroll, so
    // it sits inside the scrolling content rather than around the viewport.
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp)) {
        ScreenTitle(texts.get("settings.title"))

        SectionLabel(texts.get("settings.appearance"), top = 8.dp)
        val shape = RoundedCornerShape(24.dp)
        Box(Modifier.fillMaxWidth().shadow1(shape).clip(shape).background(c.surface).padding(8.dp)) {
            // The order of modes must match the order of the labels below. Segmented reports a
            // position that is looked up in this list, and indexOf gives the highlighted position,
            // which is -1 when m.theme is none of the three.
            val modes = listOf(ThemePref.Auto, ThemePref.Dark, ThemePref.Light)
            Segmented(
                items = listOf(texts.get("settings.themeAuto"), texts.get("settings.themeDark"), texts.get("settings.themeLight")),
                selected = modes.indexOf(m.theme),
                onSelect = { selectThemePref(m, modes, it) },
            )
        }

        SectionLabel(texts.get("settings.account"))
        Group {
            ListRow(
                texts.get("settings.transfer"),
                Ic.swap,
                desc = texts.get("settings.transferDesc"),
                onClick = { m.openTransfer() },
            )
            // This is null when main data has not loaded, there is no subscription, or the expiry
            // is 0 or negative, so a missing date is never formatted.
            val dateStr = run {
                val exp = m.main?.subscription?.expiresAt
                if (exp != null && exp > 0) fmtDate(exp) else null
            }
            // Every SubKind gets its own text. Active and Trial substitute an empty date when
            // dateStr is null, and TrialAvailable fills in the trial text from the model.
            val subTitle = when (m.sub) {
                SubKind.Active -> texts.fmt("settings.sub.active", "date" to (dateStr ?: ""))
                SubKind.Trial -> texts.fmt("settings.sub.trial", "date" to (dateStr ?: ""))
                SubKind.TrialAvailable -> texts.fmt("settings.sub.trialAvailable", "trial" to m.trialText)
                SubKind.TrialEnded -> texts.get("settings.sub.trialEnded")
                SubKind.None -> texts.get("settings.sub.none")
            }
            // While m.main is still null, the description is an ellipsis and no badge shows. Once
            // main data has loaded, the badge marks a user without access.
            ListRow(
                texts.get("settings.subscription"),
                Ic.card,
                desc = if (m.main == null) "…" else subTitle,
                badge = m.main != null && !m.hasAccess,
                divider = true,
                onClick = { m.stack.add(Screen.Subscription) },
            )
            // An empty shortId shows a dash and disables the row, so copyId is reachable only when
            // there is an id to copy.
            val id = s.shortId.ifEmpty { "—" }
            ListRow(
                texts.get("settings.copyId"),
                Ic.copy,
                value = id,
                chevron = false,
                enabled = s.shortId.isNotEmpty(),
                divider = true,
                onClick = { m.copyId() },
            )
        }
        Footnote(texts.get("settings.idNote"))

        SectionLabel(texts.get("settings.more"))
        Group {
            // The Telegram row appears only when the texts define a telegram link.
            val hasTelegram = texts.link("telegram") != null
            // Tracks whether no row has been shown yet, so later rows know if they need a divider.
            var restFirst = true
            // The update row shows only when an update is available. It always carries a badge and
            // is never preceded by a divider because it is the first possible row.
            if (m.update.available) {
                ListRow(
                    texts.fmt("update.settingsRow", "v" to m.update.latest),
                    Ic.refresh,
                    desc = texts.get("update.settingsRowDesc"),
                    badge = true,
                    onClick = { m.openUpdate() },
                )
                restFirst = false
            }
            if (hasTelegram) {
                ListRow(
                    texts.get("settings.telegram"),
                    Ic.telegram,
                    desc = texts.get("settings.telegramDesc"),
                    divider = !restFirst,
                    onClick = { m.openTelegram() },
                )
                restFirst = false
            }
            // About gets a divider only if the update or Telegram row is above it. For example,
            // with no update and a Telegram link, Telegram has no divider and About has one.
            ListRow(
                texts.get("settings.about"),
                Ic.info,
                divider = !restFirst,
                onClick = { m.stack.add(Screen.About) },
            )
            // The version row always follows About, so it always draws a divider. It has no click
            // action and no chevron.
            ListRow(
                texts.get("settings.version"),
                Ic.doc,
                value = BuildInfo.VERSION,
                chevron = false,
                divider = true,
            )
        }

        SectionLabel(texts.get("settings.debug"))
        Group {
            ListRow(
                texts.get("settings.logs"),
                Ic.logs,
                desc = texts.get("settings.logsDesc"),
                onClick = { m.openLogs() },
            )
        }
        // Bottom space of TabBarClearance at the end of the scrolling column.
        VSpace(TabBarClearance)
    }
}

/**
 * Maps the segment index back to a preference and stores it on the model. An index outside list
 * throws IndexOutOfBoundsException.
 */
private fun selectThemePref(model: AppModel, list: List<ThemePref>, i: Int) {
    model.themePref = list[i]
}



@Composable
fun SubscriptionScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    // Turns the subscription kind into the suffix of the subscr.* text keys used below, such as
    // subscr.head.active or subscr.btn.trialEnded, so each new kind needs a full set of keys.
    val sub = when (m.sub) {
        SubKind.Active -> "active"

        SubKind.Trial -> "trial"

        SubKind.TrialAvailable -> "trialAvailable"

        SubKind.TrialEnded -> "trialEnded"

        SubKind.None -> "none"
    }
    // Expiry date is shown only when it is set (positive timestamp).
    val exp = m.main?.subscription?.expiresAt?.takeIf { it > 0L }?.let { fmtDate(it) }.orEmpty()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The app bar title is empty because the heading is drawn inside the scrolling content
        // instead.
        AppBar("", { m.back() })
        NestedScroll {
            SubscriptionScreenContent(t, c, sub, m, exp, this)
        }
    }
}

/**
 * Lays out the status card, the main button, the one-time note and the payment history. statusKey
 * picks the per-status texts. The head text always receives both the date and trial arguments,
 * whichever one its template actually uses.
 */
@Composable
private fun SubscriptionScreenContent(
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
            Column(Modifier.weight(1f)) {
                // For an active subscription with no known expiry, dateText is empty, so the date
                // argument becomes an empty string rather than being omitted.
                OneLine(texts.fmt("subscr.head.$statusKey", "date" to dateText, "trial" to model.trialText), T.sheetTitle, colors.text)
                VSpace(4.dp)
                // Status dot and label colour follow the subscription state
                val accent = when (model.sub) {
                    SubKind.Active, SubKind.Trial -> colors.success
                    SubKind.TrialEnded -> colors.warning
                    else -> colors.accentInk
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // An 8dp dot in the accent colour; the label next to it uses the same colour.
                    Box(Modifier.size(8.dp).clip(CircleShape).background(accent))
                    OneLine(texts.get("subscr.status.$statusKey"), T.onest(14, FontWeight.Medium), accent)
                }
            }
        }
        VSpace(12.dp)
        // The remaining days are formatted by fmtDays and fill the days argument of the per-status
        // description.
        Txt(
            texts.fmt("subscr.desc.$statusKey", "days" to fmtDays(model.daysLeft)),
            T.onest(14, lineHeight = 1.45f), colors.muted)
    }
    VSpace(14.dp)
    // There is one button for every status. When a trial can still be started it opens the trial
    // dialog; otherwise it opens the paywall.
    Btn(
        texts.get("subscr.btn.$statusKey"), BtnKind.Primary, Modifier.fillMaxWidth(),
        onClick = { if (model.sub == SubKind.TrialAvailable) model.dialog = Dialog.Trial else model.openPaywall() }
    )
    VSpace(12.dp)
    Footnote(texts.get("subscr.oneTime"))
    // Null payments mean the data has not arrived, so the history section is left out entirely. An
    // empty list shows the centred empty text instead.
    val payments = model.main?.payments
    if (payments != null) {
        SectionLabel(texts.get("subscr.history"), top = 28.dp)
        if (payments.isEmpty()) Txt(
            texts.get("subscr.empty"), T.onest(14), colors.muted,
            Modifier.fillMaxWidth().padding(vertical = 24.dp), TextAlign.Center)
        else Group {
            payments.forEachIndexed { idx, p ->
                val date = if (p.at > 0) fmtDateYear(p.at) else "—"
                // The date is the row title and the icon slot is null. The description prefixes
                // the payment title and is null when the title is empty. Dividers start from the
                // second row, so idx 0 has none.
                ListRow(date, null, p.title.takeIf { it.isNotEmpty() }?.let { "Оплата за $it" }, null, false,
                    divider = idx > 0,
                    leading = { Box(Modifier.size(40.dp).clip(CircleShape).background(colors.accentSoft), contentAlignment = Alignment.Center) {
                        Icon(Ic.card, colors.accentInk, 20.dp)
                    } },
                    trailing = { OneLine("${fmtRub(p.amountRub)} ₽", T.onest(16, FontWeight.Bold), colors.text) })
            }
        }
    }
}

@Composable
fun TransferScreen(model: AppModel) {
    val colors = Veltero.colors
    val texts = model.texts
    val transfer = model.transfer
    // This is remembered without a key, so the typed source value survives step changes, and later
    // changes to transfer.from do not overwrite it.
    val from = remember { mutableStateOf(transfer.from) }
    // Ввод сбрасывается при каждой смене шага.
    val code = remember(transfer.step) { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The back lambda is rebuilt whenever the transfer state object changes, so it always
        // tests the current step rather than the one captured at first composition.
        AppBar(
            title = texts.get("transfer.title"),
            onBack = remember(transfer, model) { {
                if (transfer.step == 2) {
                    // С шага 2 — назад к шагу 1 со сброшенным вводом, иначе уход с экрана.
                    model.transfer = transfer.copy(step = 1, code = "")
                } else {
                    model.back()
                }
            } }
        )

        // Both mutable states are passed down so the fields edit them in place and the buttons
        // read the latest value when pressed.
        NestedScroll {
            TransferContent(texts, transfer, colors, model, code, from)
        }
    }
}

// Content of the transfer screen: step indicator, logo badge, title and description,
// the input field (step 1) or the code field (step 2), error line, hint and action buttons.
@Composable
private fun ColumnScope.TransferContent(
    t: Texts, ts: TransferState, c: VelteroColors, model: AppModel,
    code: MutableState<String>, input: MutableState<String>,
) {
    Column(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Two bars are filled up to the current step: step 1 fills the first bar, and step 2
            // fills both.
            listOf(1, 2).forEach { n ->
                Box(Modifier.size(32.dp, 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (n <= ts.step) c.accent else c.surface2))
            }
        }
        VSpace(8.dp)
        // The step number is passed as text into the n argument of the transfer.step string.
        Txt(t.fmt("transfer.step", "n" to ts.step.toString()), T.onest(13), color = c.muted)
        VSpace(18.dp)
        // The logo carries a small swap badge at its bottom-right corner. The badge is pushed 6dp
        // outside the logo and ringed with the background colour by its 3dp inner padding.
        Box(Modifier.size(80.dp), contentAlignment = Alignment.TopStart) {
            Logo(size = 80.dp, radius = 24.dp)
            Box(Modifier.align(Alignment.BottomEnd).offset(x = 6.dp, y = 6.dp)
                .size(30.dp).clip(CircleShape).background(c.bg).padding(3.dp), contentAlignment = Alignment.TopStart) {
                Box(Modifier.fillMaxSize().clip(CircleShape).background(c.accent), contentAlignment = Alignment.Center) {
                    Icon(Ic.swap, c.onAccent, 14.dp)
                }
            }
        }
        VSpace(18.dp)
        // The title, description, field label and hint use step 1 keys only when step is exactly
        // 1; any other step value shows the step 2 texts.
        OneLine(t.get(if (ts.step == 1) "transfer.s1Title" else "transfer.s2Title"),
            T.heroTitle, c.text, align = TextAlign.Center)
        VSpace(6.dp)
        Txt(t.get(if (ts.step == 1) "transfer.s1Desc" else "transfer.s2Desc"), T.onest(14, lineHeight = 1.45f),
            color = c.muted, modifier = Modifier.padding(horizontal = 12.dp), align = TextAlign.Center)
        VSpace(20.dp)
        val shape = RoundedCornerShape(24.dp)
        Column(Modifier.fillMaxWidth().shadow1(shape).clip(shape).background(c.surface).padding(20.dp)) {
            Txt(t.get(if (ts.step == 1) "transfer.label" else "transfer.codeLabel").uppercase(), T.label, color = c.muted)
            VSpace(10.dp)
            // Step 1 takes a free-text source and step 2 a six-digit code. The error line, hint
            // and buttons below are shared by both steps.
            if (ts.step == 1) {
                Row(Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(16.dp))
                    .background(c.surface2).padding(end = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f).padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) {
                        // The placeholder sits in the same Box underneath the field and disappears
                        // once any character is typed.
                        if (input.value.isEmpty())
                            Txt(t.get("transfer.s1Placeholder"), T.mono(13), color = c.muted)
                        // Input is cut to 64 characters. Next on the soft keyboard and Enter on a
                        // hardware keyboard both call transferNext with the current text.
                        BasicTextField(
                            value = input.value, onValueChange = { input.value = it.take(64) },
                            singleLine = true,
                            textStyle = T.mono(14).copy(color = c.text),
                            cursorBrush = SolidColor(c.text),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                            keyboardActions = KeyboardActions(onNext = { model.transferNext(input.value) }),
                            modifier = Modifier.fillMaxWidth().enterKey { model.transferNext(input.value) },
                        )
                    }
                    // Reads the clipboard through the platform, trims surrounding whitespace and
                    // applies the same 64-character cap. A null clipboard leaves the input
                    // unchanged.
                    IconBtn(Ic.copy, c.text, 48.dp) {
                        model.platform.paste()?.trim()?.let { input.value = it.take(64) }
                    }
                }
            } else {
                Box(Modifier.fillMaxWidth().height(60.dp).clip(RoundedCornerShape(16.dp))
                    .background(c.surface2), contentAlignment = Alignment.Center) {
                    if (code.value.isEmpty())
                        Txt("••••••", T.mono(26).copy(letterSpacing = 10.sp), color = c.muted)
                    // The field keeps only digits, at most six: typing or pasting 12a3456789
                    // leaves 123456.
                    BasicTextField(
                        value = code.value,
                        onValueChange = { v -> code.value = v.filter(Char::isDigit).take(6) },
                        singleLine = true,
                        textStyle = T.mono(26).copy(color = c.text, textAlign = TextAlign.Center,
                            letterSpacing = 10.sp),
                        cursorBrush = SolidColor(c.text),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { model.transferSubmit(code.value) }),
                        modifier = Modifier.fillMaxWidth().enterKey { model.transferSubmit(code.value) },
                    )
                }
            }
            // The model's error text shows under whichever field is active, and an empty string
            // hides it.
            if (ts.error.isNotEmpty())
                Txt(ts.error, T.onest(12), color = c.danger, modifier = Modifier.padding(start = 12.dp, top = 6.dp, end = 12.dp))
            VSpace(12.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Ic.info, c.muted, 18.dp)
                Txt(t.get(if (ts.step == 1) "transfer.hint" else "transfer.codeHint"),
                    T.onest(13, lineHeight = 1.3f), color = c.muted)
            }
        }
        VSpace(16.dp)
        // Both primary buttons show loading while ts.busy is set. On step 2 the resend text button
        // sits under submit and has no loading state.
        if (ts.step == 1) {
            Btn(t.get("transfer.s1Btn"), BtnKind.Primary, Modifier.fillMaxWidth(), loading = ts.busy) { model.transferNext(input.value) }
        } else {
            Btn(t.get("transfer.s2Btn"), BtnKind.Primary, Modifier.fillMaxWidth(), loading = ts.busy) { model.transferSubmit(code.value) }
            VSpace(6.dp)
            Btn(t.get("transfer.resend"), BtnKind.Text, Modifier.fillMaxWidth()) { model.transferResend() }
        }
    }
}

private fun onTransferNextClick(model: AppModel, t: MutableState<String>) = model.transferNext(t.value)

private fun onTransferNextKey(model: AppModel, t: MutableState<String>, ks: KeyboardActionScope) = model.transferNext(t.value)

private fun onTransferSubmitClick(model: AppModel, t: MutableState<String>) = model.transferSubmit(t.value)

private fun onTransferSubmitKey(model: AppModel, t: MutableState<String>, ks: KeyboardActionScope) = model.transferSubmit(t.value)

// Ловим Enter и NumPadEnter на KeyDown в Preview-фазе и вызываем действие;
// остальные события не поглощаются (возврат false).
private fun Modifier.enterKey(onEnter: () -> Unit): Modifier = this.onPreviewKeyEvent { ev ->
    if (ev.type == KeyEventType.KeyDown &&
        (ev.key == Key.Enter || ev.key == Key.NumPadEnter)) {
        // Runs the action on key down only, so one press calls it once. Returning true stops the
        // Enter event from reaching the text field.
        onEnter()
        true
    } else false
}

@Composable
fun AboutScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        // remember(m) keeps the same back lambda across recompositions for as long as the model
        // instance stays the same.
        AppBar(t.get("about.title"), onBack = remember(m) { { m.back() } })

        NestedScroll {

            Column(Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {

                Logo(96.dp, 24.dp)

                VSpace(14.dp)

                OneLine(t.get("brand"), style = T.heroTitle, color = c.text)

                VSpace(4.dp)

                Txt("Версия 1.1.30", style = T.onest(14), color = c.muted)
            }

            VSpace(16.dp)

            Txt(t.get("about.text"), style = T.onest(14, lineHeight = 1.55f), color = c.muted, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), align = TextAlign.Center)

            VSpace(16.dp)

            // Only the first row leaves out the divider. Privacy and terms are opened by key
            // through openLink, while licences pushes an in-app screen onto the stack.
            Group {

                ListRow(t.get("about.privacy"), Ic.shield, onClick = remember(m) { { m.openLink("privacy") } })

                ListRow(t.get("about.terms"), Ic.doc, divider = true, onClick = remember(m) { { m.openLink("terms") } })

                ListRow(t.get("about.licenses"), Ic.info, divider = true, onClick = remember(m) { { m.stack.add(Screen.Licenses) } })
            }

            VSpace(24.dp)

            Txt(t.get("about.copyright"), style = T.onest(12), color = c.muted, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
        }
    }
}

// Licences screen: app bar with the localized title and a scrolling list of licences.
@Composable
fun LicensesScreen(m: AppModel) {
    Column(Modifier.fillMaxSize()) {
        // back is passed as a method reference bound to this model instance.
        AppBar(m.texts["about.licenses"], onBack = m::back)
        NestedScroll {
            Licenses(
                LICENSES,
                Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
            )
        }
    }
}

/**
 * Each pair is a component name and its licence line. They are shown in list order as the row
 * title and description.
 */
val LICENSES = listOf(
    "Phosphor Icons" to "MIT License · phosphoricons.com",
    "circle-flags" to "MIT License · HatScripts",
    "Onest" to "SIL Open Font License 1.1",
    "Exo 2" to "SIL Open Font License 1.1",
    "Michroma" to "SIL Open Font License 1.1",
    "JetBrains Mono" to "SIL Open Font License 1.1",
    "Compose Multiplatform, Kotlin, kotlinx" to "Apache License 2.0 · JetBrains",
    "Карта мира" to "Natural Earth · public domain",
)

@Composable
fun Licenses(list: List<Pair<String, String>>, modifier: Modifier) {
    Group(modifier) {
        // Destructures each pair. Every row after the first gets a divider, and no row has a
        // chevron because none is clickable.
        list.forEachIndexed { i, (name, license) ->
            ListRow(name, desc = license, chevron = false, divider = i > 0)
        }
    }
}

@Composable
fun LogsScreen(m: AppModel) {
    val c = Veltero.colors; val t = m.texts
    // A null value means logs are still loading, and an empty list means nothing was recorded; the
    // body below branches on exactly these two cases.
    val logs = m.logs
    Column(Modifier.fillMaxSize()) {
        // Copy and send are disabled while logs are null or empty. While sending, the send button
        // is replaced by a spinner in a 48dp box so the bar keeps its width.
        AppBar(t.get("logs.title"), { m.back() }, actions = {
            val hasLogs = !logs.isNullOrEmpty()
            IconBtn(Ic.copy, c.text, enabled = hasLogs, size = 48.dp) { m.copyLogs() }
            if (m.logsSending) {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) { Spinner(c.muted, size = 18.dp) }
            } else {
                IconBtn(Ic.send, c.text, enabled = hasLogs, size = 48.dp) { m.sendLogs() }
            }
        })
        NestedScroll {
            if (logs == null) {
                Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) { Spinner(c.muted) }
            } else if (logs.isEmpty()) {
                Column(Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Ic.logs, c.muted, 24.dp)
                    VSpace(16.dp)
                    Txt(t.get("logs.empty"), T.onest(14), c.muted)
                }
            } else {
                // The container lets the user select text across all log lines. Each line is its
                // own monospace Txt with a fixed 20sp line height.
                SelectionContainer {
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.surface).padding(14.dp)) {
                        logs.forEach { Txt(it, T.mono(12).copy(lineHeight = 20.sp), c.muted) }
                    }
                }
            }
        }
    }
}

// Rethrows any throwable without declaring it.
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(t: Throwable): Nothing = throw t as T
