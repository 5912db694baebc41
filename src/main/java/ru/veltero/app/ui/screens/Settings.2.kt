package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ru.veltero.app.AppModel
import ru.veltero.app.SubKind
import ru.veltero.app.ThemePref
import ru.veltero.app.fmtDate
import ru.veltero.app.ui.AppBar
import ru.veltero.app.ui.NestedScroll
import ru.veltero.app.ui.theme.Veltero

/**
 * i must lie within list.indices, or list[i] throws IndexOutOfBoundsException before themePref
 * changes.
 */
private fun selectThemePref(model: AppModel, list: List<ThemePref>, i: Int) {
    model.themePref = list[i]
}



@Composable
fun SubscriptionScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    // This when is an expression, so it must cover every SubKind; a new constant stops compilation
    // until it gets a string here.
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
        AppBar("") { m.back() }
        NestedScroll {
            SubscriptionScreenContent(t, c, sub, m, exp)
        }
    }
}
