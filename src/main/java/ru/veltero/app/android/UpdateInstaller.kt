/*
 * Installs a downloaded APK over this app through a PackageInstaller session and returns "ok",
 * "permission" or "failed" as a plain string. install copies the file into a new session and
 * commits it with a broadcast PendingIntent aimed at UpdateStatusReceiver. The real install
 * outcome therefore arrives later in that receiver, not in the returned value. openPermission
 * opens the unknown-sources settings screen, so the caller can retry after getting "permission".
 */
package ru.veltero.app.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Установка загруженного APK обновления (PackageInstaller). */
object UpdateInstaller {
    private const val TAG = "VelteroUpdate"
    /** Action статуса, на который reg'ится [UpdateStatusReceiver]. */
    const val ACTION = "ru.veltero.app.UPDATE_STATUS"

    /** Результат установки: ok | permission | failed. Статус сессии приходит
     *  в [UpdateStatusReceiver] через PendingIntent. */
    suspend fun install(ctx: Context, path: String): String = withContext(Dispatchers.IO) {
        val app = ctx.applicationContext
        // On API 26 and up, without the install-unknown-apps grant, no session is created; the
        // caller is expected to use openPermission.
        if (Build.VERSION.SDK_INT >= 26 && !app.packageManager.canRequestPackageInstalls()) return@withContext "permission"
        val file = File(path)
        // An empty path or a missing or non-regular file fails before any session exists.
        if (path.isEmpty() || !file.isFile) return@withContext "failed"
        // -1 means no session was created yet, so the catch block abandons only a session that
        // really exists.
        var sessionId = -1
        try {
            val installer = app.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(app.packageName)
                setSize(file.length())
            }
            sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    FileInputStream(file).use { it.copyTo(out, 65536) }
                    // Flushes the written APK bytes to the session before commit reads them.
                    session.fsync(out)
                }
                var flags = PendingIntent.FLAG_UPDATE_CURRENT
                // On API 31 and up the intent must be mutable so the installer can add its status
                // extras.
                if (Build.VERSION.SDK_INT >= 31) flags = flags or PendingIntent.FLAG_MUTABLE
                // Using sessionId as the request code keeps each session's PendingIntent separate
                // under FLAG_UPDATE_CURRENT.
                val intent = PendingIntent.getBroadcast(
                    app, sessionId,
                    Intent(app, UpdateStatusReceiver::class.java).setAction(ACTION), flags,
                )
                session.commit(intent.intentSender)
            }
            // "ok" means only that the session was committed, not that the app was installed.
            Log.i(TAG, "install session $sessionId committed")
            "ok"
        } catch (t: Throwable) {
            Log.w(TAG, "install failed", t)
            // A failed copy or commit leaves the session and its half-written APK behind: drop them.
            if (sessionId != -1) runCatching { app.packageManager.packageInstaller.abandonSession(sessionId) }
            "failed"
        }
    }

    /** Открыть настройку "установка из неизвестных источников" для приложения. */
    fun openPermission(ctx: Context): Boolean = runCatching {
        val intent = (if (Build.VERSION.SDK_INT >= 26) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A missing settings activity or a refused launch is caught and reported as false.
        ctx.startActivity(intent)
        true
    }.getOrDefault(false)
}
