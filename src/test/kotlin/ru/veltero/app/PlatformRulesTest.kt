package ru.veltero.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.veltero.app.android.AndroidCoreApi
import ru.veltero.app.android.CoreHost
import ru.veltero.app.android.Push
import ru.veltero.app.core.UpdateState
import ru.veltero.app.ui.screens.updateErrorText
import ru.veltero.stub.Phone
import ru.veltero.stub.StandInCore
import java.io.File
import java.net.InetAddress

/** The rules the update, reminder, push and host-call jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class PlatformRulesTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val t = Texts(emptyMap())
    /**
     * Created on first use, so tests can write update.json before Phone starts.
     */
    private val core get() = File(app.filesDir, "core").apply { mkdirs() }
    private val now get() = System.currentTimeMillis() / 1000

    @After fun unpaid() { StandInCore.paidUntil = 0 }

    @Test
    fun updateProgressAndErrorTexts() {
        // A zero size gives 0 rather than dividing by zero.
        assertEquals(0, UpdateState(size = 0, done = 10).percent)
        // 1 of 3 gives 33.
        assertEquals(33, UpdateState(size = 3, done = 1).percent)
        // More done than the size is capped at 100.
        assertEquals(100, UpdateState(size = 10, done = 20).percent)
        assertEquals(t["update.errNetwork"], updateErrorText(t, "no_network", "x"))
        assertEquals(t["update.errBadFile"], updateErrorText(t, "bad_file", "x"))
        assertEquals(t["update.errInstall"], updateErrorText(t, "install_failed", "x"))
        assertEquals(t["update.errApply"], updateErrorText(t, "update_not_applied", "x"))
        // An unknown code shows the raw message, or the generic text when that message is empty.
        assertEquals("raw", updateErrorText(t, "odd", "raw"))
        assertEquals(t["update.errGeneric"], updateErrorText(t, "odd", ""))
    }

    /** A missing link (update outside the app) and a failed install each give their toast. */
    @Test
    fun updateFailuresGiveToasts() {
        // An empty url with auto off means the update cannot be fetched in the app, so startUpdate
        // gives the noLink toast.
        File(core, "update.json").writeText("""{"latest":"9.9.9","notes":"n","url":"","auto":false}""")
        val p = Phone().wait(1500)
        p.model.startUpdate(); p.wait(100)
        assertEquals(t["update.noLink"], p.model.toast?.text)
        File(core, "update.json").writeText("""{"latest":"9.9.10","notes":"n","auto":true,"size":1000}""")
        // The new offer has no url key. Posting the check makes the core read the file again
        // before startUpdate.
        runBlocking { AndroidCoreApi { true }.post("/v1/update/check") }; p.wait(300)   // the core's next check
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // Without the install grant, the download leads to the permission dialog rather than an
        // install.
        p.model.startUpdate(); p.wait(1000)      // no install grant: the permission dialog
        assertEquals(Dialog.InstallPermission, p.model.dialog)
        // Deleting the downloaded APKs makes the install fail once the grant arrives.
        core.listFiles()!!.filter { it.name.endsWith(".apk") }.forEach { it.delete() }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Opening the permission screen, then returning to the foreground, is what resumes the
        // install.
        p.model.openInstallPermission(); p.model.onForeground(); p.wait(500)
        assertEquals(t["update.errInstall"], p.model.toast?.text)
    }

    /** The reminder comes once a local day, the permission is asked once, the end keeps an alarm. */
    @Test
    fun reminderOnceADayAndAlarmNearTheEnd() {
        // Two days left is inside the reminder window.
        StandInCore.paidUntil = now + 2 * 86_400
        val nm = app.getSystemService(NotificationManager::class.java)!!
        shadowOf(nm).setNotificationsEnabled(false)
        val p = Phone().wait(1500)
        // Left unanswered: later refreshes must not request again, so the same request object
        // stays the last one.
        val asked = shadowOf(p.activity).lastRequestedPermission!!   // left unanswered
        // Any stored day other than today's counts as not yet reminded.
        p.model.platform.savePref(REMIND_DAY_PREF, "yesterday")
        runBlocking { p.model.refreshMain() }; p.wait(300)
        assertSame("asked only once", asked, shadowOf(p.activity).lastRequestedPermission)
        shadowOf(nm).setNotificationsEnabled(true)
        // The refresh above already counted as today's reminder although nothing could post, so
        // enabling notifications alone posts nothing.
        runBlocking { p.model.refreshMain() }; p.wait(300)
        assertEquals("already reminded today", 0, shadowOf(nm).allNotifications.size)
        p.model.platform.savePref(REMIND_DAY_PREF, "yesterday")
        runBlocking { p.model.refreshMain() }; p.wait(300)
        assertEquals(1, shadowOf(nm).allNotifications.size)
        // Far from the end: no reminder, but an alarm at the start of the window; it posts when it fires.
        nm.cancelAll(); p.model.platform.savePref(REMIND_DAY_PREF, "yesterday")
        // Ten days left is outside the window, so no reminder is posted.
        StandInCore.paidUntil = now + 10 * 86_400
        runBlocking { p.model.refreshMain() }; p.wait(300)
        assertEquals(0, shadowOf(nm).allNotifications.size)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The alarm is due 3 days before the end, in milliseconds.
        assertEquals((StandInCore.paidUntil - 3 * 86_400) * 1000, alarm.triggerAtTime)
        // Firing the alarm's PendingIntent posts the reminder.
        alarm.operation!!.send(); p.wait(100)
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }

    /** The token goes out when it changes or on a new day, at most every 10 min unless forced. */
    @Test
    fun pushTokenResendRules() {
        val p = Phone().wait(1500)
        val sent = File(core, "push.json")
        assertTrue("sent at start", sent.exists())
        sent.delete()
        runBlocking { p.model.refreshMain() }; p.wait(300)
        // The start already sent the token, and this refresh comes within 10 min of that.
        assertFalse("within 10 min", sent.exists())
        Push.tokenSource = { PushToken("fcm", "changed") }
        // Sending a chat message forces a token sync, which sends the changed token.
        p.model.sendMessage("hi"); p.wait(800)   // asks for push once: forced sync
        assertTrue(sent.readText().contains("changed"))
        sent.delete()
        // A new AppModel on the same platform and prefs, refreshed once.
        val fresh = { runBlocking { AppModel(AndroidCoreApi { true }, p.model.platform, this).refreshMain() } }
        fresh()
        assertFalse("same token, same day", sent.exists())
        // A different stored push.day reads as a new day, so the same token is sent again.
        p.model.platform.savePref("push.day", "1")
        fresh()
        assertTrue("new day", sent.exists())
    }

    @Test
    fun hostCallErrorPathsAndNetwork() {
        val host = CoreHost(app)
        fun call(op: String, arg: String? = null) = host.hostCall(op, arg?.toByteArray())?.toString(Charsets.UTF_8)
        // The argument is the key, a newline, then the value. An empty key or no newline gives
        // null.
        assertNull("no key", call("secret_set", "\nvalue"))
        assertNull("no value line", call("secret_set", "key"))
        assertNull(call("secret_get", "key"))
        // Only the first newline splits, so the value keeps its own newline.
        assertEquals("1", call("secret_set", "token\nab\ncd"))
        assertEquals("ab\ncd", call("secret_get", "token"))
        // protect with an argument that is not a number returns null.
        assertNull("bad fd", call("protect", "x"))
        assertNull("unknown op", call("reboot"))
        // DNS of the non-VPN internet networks, the active one first, without repeats.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The first two networks of Robolectric's default set.
        val (a, b) = cm.allNetworks.take(2)
        // Gives the network one transport, the internet capability and the listed DNS servers.
        fun net(n: android.net.Network, transport: Int, vararg dns: String) {
            shadowOf(cm).setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(transport); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
            shadowOf(cm).setLinkProperties(n, LinkProperties().apply { dns.forEach { addDnsServer(InetAddress.getByName(it)) } })
        }
        net(a, NetworkCapabilities.TRANSPORT_WIFI, "1.1.1.1", "9.9.9.9")
        net(b, NetworkCapabilities.TRANSPORT_CELLULAR, "8.8.8.8", "9.9.9.9")
        val active = if (cm.activeNetwork == a) "1.1.1.1" else "8.8.8.8"
        val snap = JSONObject(call("network")!!)
        assertTrue(snap.getBoolean("up"))
        assertEquals(active, snap.getJSONArray("dns").getString(0))
        // One server is listed on both networks, so four entries give three.
        assertEquals(3, snap.getJSONArray("dns").length())
        // Once that network is a VPN, its DNS is left out.
        net(b, NetworkCapabilities.TRANSPORT_VPN, "10.0.0.1")
        assertFalse(call("network")!!.contains("10.0.0.1"))
        shadowOf(cm).clearAllNetworks()
        // With no networks left, the snapshot reports up as false.
        assertFalse(JSONObject(call("network")!!).getBoolean("up"))
    }
}
