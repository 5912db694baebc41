/*
 * Implements the Android side of Platform by routing each call to a system service or an app
 * helper: clipboard, SharedPreferences, configuration, global settings, Reminders, Push,
 * UpdateInstaller and PayActivity. The notification calls share the stored "notify.asked" flag and
 * the askNotifications callback, which is assigned after construction. The top-level functions
 * turn epoch seconds into local calendar fields and a clock string.
 */
package ru.veltero.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ru.veltero.app.android.PayActivity
import ru.veltero.app.android.Push
import ru.veltero.app.android.Reminders
import ru.veltero.app.android.UpdateInstaller

/**
 * Мосты Android в [Platform]. `isAndroid=true`. [askNotifications] задаётся
 * снаружи, уведомления на телефоне отправляются через [Reminders].
 */
class AndroidPlatform(private val context: Context) : Platform {
    override val isAndroid = true

    /**
     * Service, preference and activity-start calls use the application context; only quit and
     * payInApp use the context that was passed in.
     */
    private val app: Context = context.applicationContext
    private val prefs: SharedPreferences = app.getSharedPreferences("veltero_ui", Context.MODE_PRIVATE)

    // Запрос разрешения на уведомления; задаётся снаружи.
    var askNotifications: (suspend () -> Boolean)? = null

    override fun openUrl(url: String): Boolean {
        // Only http and https links are opened; any other scheme returns false without starting
        // anything. NEW_TASK is required because the start comes from a non-Activity context, and
        // a thrown error such as no matching activity also yields false.
        if (!url.startsWith("https://") && !url.startsWith("http://")) return false
        return runCatching {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            app.startActivity(i); true
        }.getOrDefault(false)
    }

    override fun copy(text: String) {
        runCatching {
            app.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("Veltero", text))
        }
    }

    /**
     * Only the first clip item is read, coerced to text; the result is null when the clipboard is
     * empty or access throws.
     */
    override fun paste(): String? = runCatching {
        val cm = app.getSystemService(ClipboardManager::class.java)
        val clip = cm?.primaryClip
        if (clip == null || clip.itemCount <= 0) null
        else clip.getItemAt(0)?.coerceToText(app)?.toString()
    }.getOrNull()

    override fun loadPref(key: String): String? = prefs.getString(key, null)
    /**
     * apply writes to disk asynchronously, but a loadPref right after this already sees the new
     * value.
     */
    override fun savePref(key: String, value: String) = prefs.edit().putString(key, value).apply()

    override fun systemDark(): Boolean =
        (app.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    // animator_duration_scale == 0 → анимации отключены в системе.
    override fun reduceMotion(): Boolean =
        runCatching {
            // The default of 1f means a missing setting counts as motion not reduced.
            Settings.Global.getFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        }.getOrDefault(false)

    override val osLabel: String = "Android " + Build.VERSION.RELEASE

    // Выход: окно закрывается и уходит из списка задач.
    override fun quit() { (context as? Activity)?.finishAndRemoveTask() }

    // Без разрешения спрашиваем пользователя только один раз ("notify.asked").
    override suspend fun notify(title: String, text: String) {
        if (Reminders.allowed(app)) {
            Reminders.post(app, title, text)
            return
        }
        if (prefs.getBoolean("notify.asked", false)) return
        // The flag is set before asking, so a declined or failed prompt also counts. Later calls
        // without permission are then dropped silently, and the flag is set even when
        // askNotifications is null.
        prefs.edit().putBoolean("notify.asked", true).apply()
        val ask = askNotifications ?: return
        if (ask()) Reminders.post(app, title, text)
    }

    override suspend fun pushToken() = Push.token()
    /**
     * Unlike notify, this neither reads nor sets "notify.asked", so it can prompt every time it is
     * called.
     */
    override suspend fun askPushPermission(): Boolean {
        if (Reminders.allowed(app)) return true
        val ask = askNotifications ?: return false
        return ask()
    }
    override fun rememberSubscriptionEnd(expiresAt: Long, trial: Boolean) =
        Reminders.remember(app, expiresAt, trial)

    override suspend fun installPackage(path: String): String = UpdateInstaller.install(app, path)

    override fun openInstallPermission(): Boolean = UpdateInstaller.openPermission(app)

    // Оплата внутри приложения через [PayActivity].
    override suspend fun payInApp(url: String, title: String, okUrls: List<String>, failUrls: List<String>) =
        PayActivity.show(context, url, title, okUrls, failUrls)
}

fun nowMillis(): Long = System.currentTimeMillis()

fun localDate(epochSec: Long): Triple<Int, Int, Int> {
    val c = Calendar.getInstance()
    // Seconds are converted to milliseconds and read in the default time zone. One is added to the
    // month because Calendar months start at zero.
    c.timeInMillis = epochSec * 1000L
    return Triple(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
}

/**
 * Locale.ROOT keeps the output in ASCII digits. The time is shown on a 24-hour clock in the
 * default time zone.
 */
fun localHHmm(epochSec: Long): String =
    SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(epochSec * 1000L))
