/*
 * Holds one payment-history entry, as built by MainInfo.parse from the payments array.
 */
package ru.veltero.app.core

data class Payment(
    val at: Long,
    val title: String,
    val amountRub: Int,
)
