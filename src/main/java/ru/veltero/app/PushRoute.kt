package ru.veltero.app

/** Открыт ли чат — живой признак, не пишется в настройки. */
object PushRoute {
    /**
     * Lives only in memory, so every process start resets it to false.
     */
    var chatOpen = false
}
