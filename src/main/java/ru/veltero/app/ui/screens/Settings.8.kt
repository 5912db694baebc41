package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.veltero.app.AppModel
import ru.veltero.app.ui.AppBar
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.IconBtn
import ru.veltero.app.ui.NestedScroll
import ru.veltero.app.ui.Spinner
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

@Composable
fun LogsScreen(m: AppModel) {
    val c = Veltero.colors; val t = m.texts
    // Read once into a local so the buttons and the body branch on the same value, and the null
    // check smart-casts below.
    val logs = m.logs
    Column(Modifier.fillMaxSize()) {
        AppBar(t.get("logs.title"), { m.back() }, right = {
            val hasLogs = !logs.isNullOrEmpty()
            IconBtn(Ic.copy, c.text, enabled = hasLogs, size = 48.dp) { m.copyLogs() }
            if (m.logsSending) {
                // The spinner sits in a 48dp box, the same size as the send button, so the app bar
                // keeps its layout while logs are sent.
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) { Spinner(c.muted, size = 18.dp) }
            } else {
                IconBtn(Ic.send, c.text, enabled = hasLogs, size = 48.dp) { m.sendLogs() }
            }
        })
        NestedScroll {
            // A null list means the logs are still loading and shows a spinner; an empty list
            // means none exist and shows the empty state.
            if (logs == null) {
                Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) { Spinner(c.muted) }
            } else if (logs.isEmpty()) {
                Column(Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Ic.logs, c.muted, 24.dp)
                    VSpace(16.dp)
                    Txt(t.get("logs.empty"), T.onest(14), c.muted)
                }
            } else {
                // One selection container around all entries lets text be selected across lines.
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
