package ru.veltero.app

import androidx.compose.ui.graphics.vector.ImageVector

/** Тост. [id] различает тосты с одинаковым текстом. */
data class Toast(val text: String, val icon: ImageVector, val id: Long)
