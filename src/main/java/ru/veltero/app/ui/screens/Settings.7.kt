package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.ui.AppBar
import ru.veltero.app.ui.NestedScroll
import ru.veltero.app.ui.theme.Veltero

// Licences screen: app bar with the localized title and a scrolling list of licences.
@Composable
fun LicensesScreen(m: AppModel) {
    val c = Veltero.colors
    Column(Modifier.fillMaxSize()) {
        // Title comes from the localized texts under "about.licenses"; back navigation is handed
        // to the model.
        AppBar(m.texts["about.licenses"], onBack = m::back)
        // Only the licence list scrolls; the app bar above it stays in place.
        NestedScroll {
            Licenses(
                LICENSES,
                Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
            )
        }
    }
}
