package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.veltero.app.AppModel
import ru.veltero.app.ui.AppBar
import ru.veltero.app.ui.NestedScroll
import ru.veltero.app.ui.theme.Veltero

/**
 * Keyed on transfer so the handler sees the current step; without the key it would keep reading
 * the first transfer.
 */
@Composable
fun TransferScreen(model: AppModel) {
    val colors = Veltero.colors
    val texts = model.texts
    val transfer = model.transfer
    // Seeded once from transfer.from and kept across later transfer changes, unlike code below.
    val from = remember { mutableStateOf(transfer.from) }
    // Ввод сбрасывается при каждой смене шага.
    val code = remember(transfer.step) { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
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

        NestedScroll {
            // Passes the state holders themselves, so TransferContent can update the input.
            TransferContent(texts, transfer, colors, model, code, from)
        }
    }
}
