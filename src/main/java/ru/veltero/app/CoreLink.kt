package ru.veltero.app

import ru.veltero.app.core.CoreUnavailable

// Состояние связи UI с ядром.
sealed interface CoreLink {
    data object Connecting : CoreLink
    data object Ok : CoreLink
    /**
     * Only Down carries data: why the core is unavailable.
     */
    data class Down(val reason: CoreUnavailable.Reason) : CoreLink
}
