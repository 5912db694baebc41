/*
 * Loads the native library once, boots the core with a data directory and a CoreHost for
 * callbacks, then carries text requests to it. ensureStarted must succeed before request returns
 * anything but null.
 */
package ru.veltero.app.android

import android.content.Context
import java.io.File

/**
 * The in-process native core. Every operation is one blocking `call`.
 */
object CoreNative {
    @Volatile
    private var started = false
    @Volatile
    private var _failure: String? = null
    /**
     * Runs when the object initialises. A load failure is kept in _failure instead of being
     * thrown, and ensureStarted then returns false.
     */
    private val loaded = runCatching {
        System.loadLibrary("inarvicore")
        true
    }.getOrElse {
        _failure = "libinarvicore: ${it.message}"
        false
    }
    val failure: String? get() = _failure

    val running get() = started

    /** Boots the core exactly once per process. */
    @Synchronized
    fun ensureStarted(context: Context): Boolean {
        if (started) return true
        if (!loaded) return false
        val app = context.applicationContext
        val dataDir = File(app.filesDir, "core").absolutePath.toByteArray(Charsets.UTF_8)
        val reply = start(dataDir, CoreHost(app))?.toString(Charsets.UTF_8)
        // An empty reply means success. A non-empty reply is the core's error text, and null gets
        // a generic message.
        return if (reply != null && reply.isEmpty()) {
            started = true
            _failure = null
            true
        } else {
            _failure = reply ?: "core start failed"
            false
        }
    }

    /** One operation: `METHOD path`, body after the header line → (status, body). */
    fun request(method: String, path: String, body: String = ""): Pair<Int, String>? {
        if (!started) return null
        val response = call("$method $path\n$body".toByteArray(Charsets.UTF_8))
            ?.toString(Charsets.UTF_8)
            ?: return null
        // The reply is a status line, a newline, then the body: "200\nok" gives (200, "ok"). No
        // newline, or a non-numeric status, gives null.
        val separator = response.indexOf('\n')
        if (separator < 0) return null
        val status = response.substring(0, separator).toIntOrNull() ?: return null
        return status to response.substring(separator + 1)
    }

    @JvmStatic private external fun start(dataDir: ByteArray, host: CoreHost): ByteArray?
    @JvmStatic private external fun call(request: ByteArray): ByteArray?
}
