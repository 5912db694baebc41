/*
 * Stand-in for the device's push service (Firebase Cloud Messaging), which needs Google Play
 * services that these machines lack. Like FCM it hands each install its own token, kept in the
 * app's private files until the app's data is cleared. [Phone] sets it as `Push.tokenSource`.
 */
package ru.veltero.stub

import android.content.Context
import ru.veltero.app.PushToken
import java.io.File
import java.util.UUID

object StandInPush {
    fun token(ctx: Context): PushToken {
        val file = File(ctx.noBackupFilesDir, "push-token")
        val token = file.takeIf { it.exists() }?.readText() ?: UUID.randomUUID().toString().also { file.writeText(it) }
        return PushToken("fcm", token)
    }
}
