package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.veltero.app.AppModel
import ru.veltero.app.Texts
import ru.veltero.app.TransferState
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.IconBtn
import ru.veltero.app.ui.Logo
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.VelteroColors
import ru.veltero.app.ui.theme.T

// Content of the transfer screen: step indicator, logo badge, title and description,
// the input field (step 1) or the code field (step 2), error line, hint and action buttons.
@Composable
private fun ColumnScope.TransferContent(
    t: Texts, ts: TransferState, c: VelteroColors, model: AppModel,
    code: MutableState<String>, input: MutableState<String>,
) {
    Column(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Segment n is filled while n <= ts.step. At step 1 only the first bar is accented; at
            // step 2 both are.
            listOf(1, 2).forEach { n ->
                Box(Modifier.size(32.dp, 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (n <= ts.step) c.accent else c.surface2))
            }
        }
        VSpace(8.dp)
        Txt(t.fmt("transfer.step", "n" to ts.step.toString()), T.onest(13), color = c.muted)
        VSpace(18.dp)
        Box(Modifier.size(80.dp), contentAlignment = Alignment.TopStart) {
            Logo(size = 80.dp, radius = 24.dp)
            // The badge hangs 6dp past the logo's bottom-right corner. The 3dp padding over the
            // background colour leaves a ring that separates it from the logo.
            Box(Modifier.align(Alignment.BottomEnd).offset(x = 6.dp, y = 6.dp)
                .size(30.dp).clip(CircleShape).background(c.bg).padding(3.dp), contentAlignment = Alignment.TopStart) {
                Box(Modifier.fillMaxSize().clip(CircleShape).background(c.accent), contentAlignment = Alignment.Center) {
                    Icon(Ic.swap, c.onAccent, 14.dp)
                }
            }
        }
        VSpace(18.dp)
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
            // Any step other than 1 shows the code entry, not only step 2.
            if (ts.step == 1) {
                Row(Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(16.dp))
                    .background(c.surface2).padding(end = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f).padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) {
                        // The placeholder sits in the same Box beneath the field. It shows only
                        // while the value is empty, and the field is drawn over it because it is
                        // declared later.
                        if (input.value.isEmpty())
                            Txt(t.get("transfer.s1Placeholder"), T.mono(13), color = c.muted)
                        // Typed input is capped at 64 characters. The paste button below applies
                        // the same limit.
                        BasicTextField(
                            value = input.value, onValueChange = { input.value = it.take(64) },
                            singleLine = true,
                            textStyle = T.mono(14).copy(color = c.text),
                            cursorBrush = SolidColor(c.text),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                            keyboardActions = KeyboardActions(onNext = { model.transferContinue() }),
                            modifier = Modifier.fillMaxWidth().enterKey { model.transferContinue() },
                        )
                    }
                    IconBtn(Ic.copy, c.text, 48.dp) {
                        // Pasted text is trimmed first and then gets the same 64-character cap as
                        // typing. A null clipboard leaves the field as it is.
                        model.platform.paste()?.trim()?.let { input.value = it.take(64) }
                    }
                }
            } else {
                Box(Modifier.fillMaxWidth().height(60.dp).clip(RoundedCornerShape(16.dp))
                    .background(c.surface2), contentAlignment = Alignment.Center) {
                    // The dots placeholder uses the field's size and letter spacing, so it lines
                    // up with the digits that replace it.
                    if (code.value.isEmpty())
                        Txt("••••••", T.mono(26).copy(letterSpacing = 10.sp), color = c.muted)
                    // Non-digits are dropped before the cap. Pasting "12-34 56 78" keeps "123456",
                    // and any further digits are cut off.
                    BasicTextField(
                        value = code.value,
                        onValueChange = { v -> code.value = v.filter(Char::isDigit).take(6) },
                        singleLine = true,
                        textStyle = T.mono(26).copy(color = c.text, textAlign = TextAlign.Center,
                            letterSpacing = 10.sp),
                        cursorBrush = SolidColor(c.text),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { model.transferConfirm() }),
                        modifier = Modifier.fillMaxWidth().enterKey { model.transferConfirm() },
                    )
                }
            }
            // The error line takes up no space when the error is empty, so the hint moves up.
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
        if (ts.step == 1) {
            // The IME action and the Enter key on the field call the same model method as this
            // button.
            Btn(t.get("transfer.s1Btn"), BtnKind.Primary, Modifier.fillMaxWidth(), busy = ts.busy) { model.transferContinue() }
        } else {
            Btn(t.get("transfer.s2Btn"), BtnKind.Primary, Modifier.fillMaxWidth(), busy = ts.busy) { model.transferConfirm() }
            VSpace(6.dp)
            // The resend button is given no busy flag, unlike the confirm button above it.
            Btn(t.get("transfer.resend"), BtnKind.Text, Modifier.fillMaxWidth()) { model.transferResend() }
        }
    }
}
