package ru.veltero.app.core

/** Сервис из снимка ядра: color — hex, glyph — буква аватара, on — включён ли. */
data class ServiceItem(
    val id: String,
    val name: String,
    val desc: String,
    val color: String,
    val glyph: String,
    val on: Boolean,
)
