package ru.veltero.app

import ru.veltero.app.core.CoreState

// Отключение ядра после подтверждения выхода.
internal class ConfirmQuitDisconnect(private val model: AppModel) {

    /**
     * Returns the core state reported by disconnect so the caller can act on it.
     */
    suspend operator fun invoke(): CoreState = model.core.disconnect()
}
