package ru.veltero.app.android

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.veltero.app.AndroidPlatform
import ru.veltero.app.REMIND_DAY_PREF
import ru.veltero.app.Texts
import ru.veltero.app.endingSoonSec
import ru.veltero.app.localDate
import ru.veltero.app.nowMillis
import ru.veltero.app.reminderTexts
import ru.veltero.v2.R

/** Локальные напоминания об окончании подписки или пробного периода. */
object Reminders {
    private const val END = "end"
    private const val TRIAL = "trial"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("veltero_remind", Context.MODE_PRIVATE)

    /** Разрешены ли уведомления (на Android 13+ включает runtime-разрешение). */
    fun allowed(ctx: Context): Boolean = NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /** Уведомление в канале напоминаний; тап открывает оплату. */
    fun post(ctx: Context, title: String, text: String) {
        val open = Intent(ctx, MainActivity::class.java)
            .putExtra("ru.veltero.v2.open", "pay")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val n = NotificationCompat.Builder(ctx, Push.CHANNEL_REMINDERS)
            .setSmallIcon(R.drawable.ic_stat_veltero)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        // One id: a newer reminder replaces the previous one.
        runCatching { NotificationManagerCompat.from(ctx).notify(1, n) }
    }

    /**
     * Stores the end (epoch seconds, 0 = no access) and sets an alarm for when the end comes
     * within the ending-soon window, so the reminder comes even if the app is not opened.
     */
    fun remember(ctx: Context, expiresAt: Long, trial: Boolean) {
        prefs(ctx).edit().putLong(END, expiresAt).putBoolean(TRIAL, trial).apply()
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val pi = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, Fire::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val at = (expiresAt - endingSoonSec(trial)) * 1000
        if (expiresAt > 0 && at > nowMillis()) am.set(AlarmManager.RTC, at, pi) else am.cancel(pi)
    }

    /** The alarm: same once-a-day rule ("remind.day") as the app's own reminder. */
    class Fire : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val p = prefs(context)
            val now = nowMillis() / 1000
            val left = p.getLong(END, 0L) - now
            if (left <= 0 || !allowed(context)) return
            val platform = AndroidPlatform(context)
            val (y, m, d) = localDate(now)
            if (platform.loadPref(REMIND_DAY_PREF) == "$y-$m-$d") return
            platform.savePref(REMIND_DAY_PREF, "$y-$m-$d")
            val (title, text) = reminderTexts(Texts(), left, p.getBoolean(TRIAL, false))
            post(context, title, text)
        }
    }
}
