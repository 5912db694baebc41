package ru.veltero.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVpnService
import ru.veltero.app.android.CoreNative
import ru.veltero.app.android.MainActivity
import ru.veltero.app.android.Push
import ru.veltero.app.android.VelteroVpnService
import ru.veltero.app.core.Tunnel
import ru.veltero.stub.Phone
import ru.veltero.stub.StandInCore
import ru.veltero.v2.R
import java.io.File

/** One test per job of issue 7, through the app as Android starts it (Phone), with the stand-in core. */
@RunWith(RobolectricTestRunner::class)
class PlatformJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val t = Texts(emptyMap())
    private val core get() = File(app.filesDir, "core").apply { mkdirs() }
    private val now get() = System.currentTimeMillis() / 1000

    private fun offer(mandatory: Boolean) = File(core, "update.json").writeText(
        """{"latest":"9.9.9","mandatory":$mandatory,"notes":"Новое","url":"https://veltero.example/v.apk","auto":true,"size":65536}""")

    @After fun unpaid() { StandInCore.paidUntil = 0 }

    /** Job 22: the first link checks for updates; an optional one gives the notice, dialog and Settings row. */
    @Test
    fun updateCheckOffersAnOptionalUpdate() {
        offer(mandatory = false)
        val p = Phone().wait(1500)
        val title = t.fmt("update.availableTitle", "v" to "9.9.9")
        p.scroll(title).tap(title)
        assertTrue(p.texts().toString(), p.has("Новое") && p.has(t["update.later"]))
        p.tap(t["update.later"]).tap(t["tabs.settings"])
        assertTrue(p.has(t["update.settingsRowDesc"]))
        // Without a network the core's download fails: the error text follows its error_code.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).clearAllNetworks()
        p.tap(t["tabs.home"]).scroll(title).tap(title).tap(t["update.update"]).wait(500)
        assertTrue(p.texts().toString(), p.has(t.fmt("update.errorDesc", "e" to t["update.errNetwork"])))
    }

    /** Jobs 22–23: a mandatory update takes the screen; download, install grant, install, confirm. */
    @Test
    fun mandatoryUpdateDownloadsAndInstalls() {
        offer(mandatory = true)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val p = Phone().wait(1500)
        assertTrue(p.has(t["update.requiredTitle"]))
        p.tap(t["update.requiredButton"]).wait(1500)
        p.tap(t["update.permOpen"])
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // The user allows installs and comes back: the install runs (a PackageInstaller session).
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        p.controller.pause().resume(); p.wait(1000)
        val installer = app.packageManager.packageInstaller
        val session = installer.openSession(installer.mySessions.single().sessionId)
        val status = Shadow.extract<Any>(session).let { s -> s.javaClass.getDeclaredField("statusReceiver").apply { isAccessible = true }.get(s) as IntentSender }
        // The installer asks the user to confirm: the receiver opens its confirmation screen.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        status.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm), null, null)
        p.wait(100)
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }

    /** Job 24: the ending-soon reminder asks for the notification permission once, then posts. */
    @Test
    fun endingSoonReminderAsksThenNotifies() {
        StandInCore.paidUntil = now + 2 * 86_400
        val nm = app.getSystemService(NotificationManager::class.java)!!
        shadowOf(nm).setNotificationsEnabled(false)
        val p = Phone().wait(1500)
        val ask = shadowOf(p.activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, ask.requestedPermissions.single())
        shadowOf(nm).setNotificationsEnabled(true)
        p.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        p.wait(300)
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(Push.CHANNEL_REMINDERS, nm.getNotificationChannel(n.channelId)?.id)
        assertEquals(R.drawable.ic_stat_veltero, n.smallIcon.resId)
        assertEquals(reminderTexts(p.model.texts, StandInCore.paidUntil - now, false).first, shadowOf(n).contentTitle.toString())
    }

    /** Job 25: a push opens the chat on a cold start, a link via onNewIntent; the push token reaches the core. */
    @Test
    fun pushOpensChatAndLinkAndSendsTheToken() {
        val p = Phone(Intent(app, MainActivity::class.java).putExtra("open", "chat")).wait(1500)
        assertEquals(Screen.Chat, p.model.stack.lastOrNull())
        p.controller.newIntent(Intent(app, MainActivity::class.java).putExtra("open", "url").putExtra("url", "https://veltero.example/news"))
        p.wait(100)
        assertEquals(Uri.parse("https://veltero.example/news"), shadowOf(app).nextStartedActivity.data)
        val token = runBlocking { Push.token() }!!.token
        assertTrue(File(core, "push.json").readText().contains(token))
    }

    /** Job 26: the core's host calls: device id in the secret store, the network, the TUN device. */
    @Test
    fun hostCallsCarryTheCoresConnect() {
        StandInCore.paidUntil = now + 30 * 86_400
        ShadowVpnService.setPrepareResult(null)   // the user has consented to the VPN
        val p = Phone().wait(1500)
        val m = p.model
        assertEquals(m.state.shortId, app.getSharedPreferences("veltero_secrets", 0).getString("device_id", null))
        p.tap(t["home.turnOn"]).wait(1500)
        assertEquals(m.state.error, Tunnel.On, m.state.tunnel)
        m.power(); p.wait(500)
        assertEquals(Tunnel.Off, m.state.tunnel)
    }

    /** Job 27: the VPN service started by the system connects; a revoke disconnects. */
    @Test
    fun vpnServiceStartedBySystemConnectsAndRevokeDisconnects() {
        StandInCore.paidUntil = now + 30 * 86_400
        ShadowVpnService.setPrepareResult(null)
        val p = Phone().wait(1000)
        val service = Robolectric.buildService(VelteroVpnService::class.java, Intent("android.net.VpnService")).create().startCommand(0, 1).get()
        p.wait(1500)
        assertEquals(Tunnel.On, p.model.state.tunnel)
        service.onRevoke(); p.wait(500)
        assertEquals(Tunnel.Off, p.model.state.tunnel)
        assertTrue(CoreNative.request("GET", "/v1/logs")!!.second.contains("android_vpn_revoked"))
    }

    /** Job 3: an uncaught exception is reported to the core and the previous handler still runs. */
    @Test
    fun crashIsReportedAndPassedOn() {
        Phone().wait(300)
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
            app.onCreate()   // the app's start puts its reporter before the handler it finds
            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertSame(boom, passedOn)
            val report = File(core, "reports").listFiles()!!.single().readText()
            assertTrue(report, report.contains("\"kind\":\"java.lang.IllegalStateException\"") && report.contains("\"message\":\"boom\""))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
