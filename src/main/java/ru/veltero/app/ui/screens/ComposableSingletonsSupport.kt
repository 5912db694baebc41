/*
 * Holds one shared lazy-list item lambda that emits VSpace(0.dp), reusable wherever an empty item
 * is needed.
 */
package ru.veltero.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ru.veltero.app.ui.VSpace

internal object ComposableSingletonsSupport {
    val zeroSpacerItem: @Composable LazyItemScope.() -> Unit = @Composable {
                VSpace(0.dp)
    }
}
