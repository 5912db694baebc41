package ru.veltero.app.android

import android.content.Context

/** Секреты ядра (secret_get / secret_set) в приватном хранилище приложения. */
class SecretStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("veltero_secrets", Context.MODE_PRIVATE)

    /** null — ключ не сохранялся. */
    fun get(key: String): String? = prefs.getString(key, null)

    // Written synchronously: the core gets its "1" only once the value is on disk.
    fun set(key: String, value: String) = prefs.edit().putString(key, value).commit()
}
