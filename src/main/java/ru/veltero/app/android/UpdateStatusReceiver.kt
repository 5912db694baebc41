/*
 * Receives the session status broadcast committed by UpdateInstaller.install and logs it. When the
 * installer needs the user's confirmation, it launches the confirmation activity that the
 * installer supplies.
 */
package ru.veltero.app.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/**
 * Приёмник статуса установки обновления (PackageInstaller вызывает его).
 * При [PackageInstaller.STATUS_PENDING_USER_ACTION] открывает переданный
 * интент подтверждения установки.
 */
class UpdateStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status counts as STATUS_FAILURE, so it is only logged.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        Log.i("VelteroUpdate", "status $status $msg")
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // API 33 added the typed getter, and the untyped one is deprecated there.
            val confirm: Intent? = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_INTENT)
            }
            if (confirm != null) runCatching {
                // A receiver context has no task, so NEW_TASK is required; a failed launch is
                // swallowed and the install stays pending.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
