package ru.veltero.app.core

/** Приложение Android и признак его включения. */
data class AndroidAppItem(
    val name: String,
    val packageName: String,
    val on: Boolean,
)
