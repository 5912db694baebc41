/*
 * Immutable UI state of a multi-step transfer flow, defaulting to step 1.
 */
package ru.veltero.app

data class TransferState(
    val step: Int = 1,
    val from: String = "",
    val code: String = "",
    val error: String = "",
    val busy: Boolean = false,
)
