/*
 * Bridges the core to Android's VpnService. Companion functions find or start the one service,
 * wait up to five seconds for its onCreate, then protect sockets, build the TUN device or stop it.
 * The instance field and a shared latch link a core thread's start request to the main-thread
 * onCreate. Starts that don't come from the core become connect requests, and a revoke becomes a
 * disconnect, each on a background thread.
 */
package ru.veltero.app.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Establishes the system TUN device for the core's `tun_open`. It is only started once
 * [VpnService.prepare] has returned null, i.e. after the user granted VPN consent.
 */
class VelteroVpnService : VpnService() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        // Releases any caller blocked in obtain. The latch is cleared under the lock, so the next
        // start creates a fresh one.
        synchronized(lock) {
            waiting?.countDown()
            waiting = null
        }
    }

    override fun onDestroy() {
        // Clears the field only while it still points at this service, so a newer instance is not
        // dropped.
        if (instance === this) instance = null
        super.onDestroy()
    }

    // A start not triggered by the core requests a connect attempt in the background.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other start, including a null intent, asks the core to connect on a new thread,
        // because ensureStarted and request block.
        if (intent?.action != ACTION_CORE) {
            Thread {
                val app = applicationContext
                if (CoreNative.ensureStarted(app)) {
                    CoreNative.request("POST", "/v1/connect")
                }
            }.start()
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        Thread { CoreNative.request("POST", "/v1/disconnect?source=android_vpn_revoked") }.start()
        super.onRevoke()
    }

    private fun establish(spec: String): Int {
        val json = JSONObject(spec)
        val builder = Builder()
            .setSession("Veltero")
            .setMtu(json.optInt("mtu", 1280))
            .addAddress(json.getString("address"), json.optInt("prefix", 32))
            // Route all IPv4 traffic into the tunnel.
            .addRoute("0.0.0.0", 0)
        json.optJSONArray("exclude_apps")?.let { apps ->
            for (index in 0 until apps.length()) {
                val pkg = apps.optString(index).trim()
                if (pkg.isEmpty()) continue
                // An exclusion that fails is logged and skipped, so one bad package name doesn't
                // stop the tunnel.
                runCatching { builder.addDisallowedApplication(pkg) }
                    .onFailure { Log.w("VelteroCore", "cannot exclude app $pkg: ${it.javaClass.simpleName}") }
            }
        }
        json.optJSONArray("dns")?.let { dns ->
            for (index in 0 until dns.length()) {
                runCatching { builder.addDnsServer(dns.getString(index)) }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
            builder.setConfigureIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    launch,
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        // detachFd hands the raw descriptor to the core, and the ParcelFileDescriptor no longer
        // closes it. -1 means establish returned null.
        return builder.establish()?.detachFd() ?: -1
    }

    companion object {
        private const val ACTION_CORE = "ru.veltero.v2.CORE"

        @Volatile
        private var instance: VelteroVpnService? = null
        private val lock = Any()
        private var waiting: CountDownLatch? = null
        private val main = Handler(Looper.getMainLooper())

        /** Starts the service once consented and returns its instance, or null. */
        private fun obtain(app: Context): VelteroVpnService? {
            instance?.let { return it }
            // A non-null intent means consent is missing; the service is never started then.
            if (VpnService.prepare(app) != null) return null
            // Concurrent callers share one latch, so a single onCreate releases them all.
            val latch = synchronized(lock) { waiting ?: CountDownLatch(1).also { waiting = it } }
            try {
                app.startService(Intent(app, VelteroVpnService::class.java).setAction(ACTION_CORE))
            } catch (error: Exception) {
                Log.w("VelteroCore", "vpn service: ${error.javaClass.simpleName}")
                return null
            }
            // onCreate assigns `instance` on the main thread; if this runs there too,
            // waiting would only block until the 5 s timeout.
            if (Looper.myLooper() == Looper.getMainLooper()) return instance
            latch.await(5, TimeUnit.SECONDS)
            return instance
        }

        fun protectSocket(app: Context, fd: Int): Boolean {
            instance?.let { return it.protect(fd) }
            if (VpnService.prepare(app) != null) return true // consent not granted: nothing to protect
            return obtain(app)?.protect(fd) ?: false
        }

        fun openTun(app: Context, spec: String): Int = obtain(app)?.establish(spec) ?: -1

        fun closeTun() {
            val service = instance ?: return
            // stopSelf runs on the main thread; instance is cleared later, in onDestroy.
            main.post { service.stopSelf() }
        }
    }
}
