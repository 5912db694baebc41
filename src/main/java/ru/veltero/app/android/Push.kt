package ru.veltero.app.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import ru.veltero.app.PushToken

/** Каналы уведомлений и push-токен устройства. */
object Push {
    /** Напоминания об окончании подписки ([Reminders]). */
    const val CHANNEL_REMINDERS = "reminders"
    /** Ответы поддержки, приходящие пушем. */
    const val CHANNEL_SUPPORT = "support"

    /**
     * Where the token comes from. This build has no push service (FCM), so it is null unless
     * whoever supplies tokens sets it; with none, [token] gives null.
     */
    @Volatile
    var tokenSource: (suspend () -> PushToken?)? = null

    suspend fun token(): PushToken? = tokenSource?.invoke()

    /** Регистрирует каналы (Android 8+); повторный вызов ничего не меняет. */
    fun channels(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL_REMINDERS, "Подписка", NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(NotificationChannel(CHANNEL_SUPPORT, "Поддержка", NotificationManager.IMPORTANCE_HIGH))
    }
}
