package ru.veltero.app.android

import android.app.Application
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.veltero.app.BuildInfo

/**
 * Boots the in-process core as early as possible.
 */
class VelteroApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The result is ignored here. On failure the reason stays in CoreNative.failure and later
        // requests return null.
        CoreNative.ensureStarted(this)
        // Register the notification channels before any push can arrive.
        Push.channels(this)
        // Report any crash through the core's /v1/report. Best-effort: failures are ignored
        // and the previous handler always runs afterwards.
        val fallback = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val report = buildJsonObject {
                    put("kind", error.javaClass.name)
                    put("message", error.message.orEmpty())
                    // Caps the stack trace at 16,000 characters.
                    put("stack", error.stackTraceToString().take(16_000))
                    put("version", BuildInfo.VERSION)
                }.toString()
                // Runs synchronously on the crashing thread. It is a no-op returning null if the
                // core never started.
                CoreNative.request("POST", "/v1/report", report)
            }
            // Reached even when reporting throws, because runCatching swallows the error.
            fallback?.uncaughtException(thread, error)
        }
    }
}
