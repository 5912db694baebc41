package ru.veltero.app.core

/**
 * Ядро недоступно; reason — причина для UI-фолбэка.
 */
class CoreUnavailable(val reason: Reason, message: String) : Exception(message) {
    /**
     * The UI fallback picks its path from Reason; the message is free text.
     */
    enum class Reason { NotRunning, NoToken, Unauthorized, Protocol }
}
