package ru.veltero.app

// Пункт FAQ: вопрос и шаги ответа.
data class FaqItem(val id: String, val icon: String, val q: String, val steps: List<String>)
