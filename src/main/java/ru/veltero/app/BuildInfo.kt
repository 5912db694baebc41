package ru.veltero.app

// Версия приложения.
object BuildInfo {
    /**
     * Being const, it is inlined into every use at compile time.
     */
    const val VERSION = "1.1.30"
}
