package ru.veltero.app

/** Push-токен устройства. */
data class PushToken(val platform: String, val token: String, val env: String = "production")
