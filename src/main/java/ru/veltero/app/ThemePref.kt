package ru.veltero.app

/** Настройка темы. [Auto] следует за системной настройкой, [Dark]/[Light]
 *  фиксируют свою. */
enum class ThemePref { Auto, Dark, Light }
