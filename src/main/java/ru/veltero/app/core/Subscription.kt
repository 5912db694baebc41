package ru.veltero.app.core

/** Подписка из main info; expiresAt — epoch-секунды (0 — без даты окончания). */
data class Subscription(
    val status: String,
    val plan: String,
    val expiresAt: Long,
    val autorenew: Boolean,
    val active: Boolean,
    val nextPriceRub: Int,
)
