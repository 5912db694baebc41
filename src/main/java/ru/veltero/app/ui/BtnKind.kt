package ru.veltero.app.ui

/** Варианты кнопки. */
enum class BtnKind { Primary, Tonal, Neutral, Text, DangerSoft }
