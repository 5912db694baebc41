package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.Screen
import ru.veltero.app.ui.AppBar
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.ListRow
import ru.veltero.app.ui.Logo
import ru.veltero.app.ui.NestedScroll
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

private fun onTransferNextClick(model: AppModel, t: MutableState<String>) = model.transferNext(t.value)

/**
 * The click and keyboard variants pass the same current text to the model, so a button press and
 * the keyboard action behave alike.
 */
private fun onTransferNextKey(model: AppModel, t: MutableState<String>, ks: KeyboardActionScope) = model.transferNext(t.value)

private fun onTransferSubmitClick(model: AppModel, t: MutableState<String>) = model.transferSubmit(t.value)

private fun onTransferSubmitKey(model: AppModel, t: MutableState<String>, ks: KeyboardActionScope) = model.transferSubmit(t.value)

// Ловим Enter и NumPadEnter на KeyDown в Preview-фазе и вызываем действие;
// остальные события не поглощаются (возврат false).
private fun Modifier.enterKey(onEnter: () -> Unit): Modifier = this.onPreviewKeyEvent { ev ->
    if (ev.type == KeyEventType.KeyDown &&
        (ev.key == Key.Enter || ev.key == Key.NumPadEnter)) {
        onEnter()
        // Consuming the key in the preview pass stops it from reaching the focused child, so a
        // text field below will not also handle the same Enter.
        true
    } else false
}

@Composable
fun AboutScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        // Keyed on the model, so the back callback stays the same object across recompositions and
        // is rebuilt only when the model changes.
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

            Txt(t.get("about.text"), style = T.onest(14, lineHeight = 1.55f), color = c.muted, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), textAlign = TextAlign.Center)

            VSpace(16.dp)

            Group {

                ListRow(t.get("about.privacy"), Ic.shield, onClick = remember(m) { { m.openLink("privacy") } })

                ListRow(t.get("about.terms"), Ic.doc, divider = true, onClick = remember(m) { { m.openLink("terms") } })

                // Licenses is an in-app screen pushed onto the model's stack, while privacy and
                // terms go through openLink by key.
                ListRow(t.get("about.licenses"), Ic.info, divider = true, onClick = remember(m) { { m.stack.add(Screen.Licenses) } })
            }

            VSpace(24.dp)

            Txt(t.get("about.copyright"), style = T.onest(12), color = c.muted, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }
    }
}
