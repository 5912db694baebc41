package ru.veltero.app.ui.theme

import androidx.compose.runtime.Composable

object Veltero{
    val colors:VelteroColors
        /**
         * Only readable in composition; callers recompose when the provided LocalColors value
         * changes.
         */
        @Composable get()=LocalColors.current
    /** The text styles, as Veltero.type.heroTitle. */
    val type = T
}
