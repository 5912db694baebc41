package ru.veltero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.ListRow

internal object ComposableSingletonsSettings {
    val lambda_456480850: @Composable () -> Unit = @Composable {
                // Rows keep list order. Only the first row has no divider, so reordering moves
                // which entry goes without one.
                listOf(
            "Phosphor Icons" to "MIT License · phosphoricons.com",
            "circle-flags" to "MIT License · HatScripts",
            "Onest" to "SIL Open Font License 1.1",
            "Exo 2" to "SIL Open Font License 1.1",
            "Michroma" to "SIL Open Font License 1.1",
            "JetBrains Mono" to "SIL Open Font License 1.1",
            "Compose Multiplatform, Kotlin, kotlinx" to "Apache License 2.0 · JetBrains",
            "Карта мира" to "Natural Earth · public domain",
        ).forEachIndexed { i, (name, license) ->
            ListRow(name, subtitle = license, showChevron = false, withDivider = i > 0)
        }
    }

    val lambda_875713920: @Composable ColumnScope.() -> Unit = @Composable {
                // All license rows sit inside one Group.
                Group { lambda_456480850() }
    }
}
