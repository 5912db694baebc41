/*
 * Tests AppModel's Home and Mode rules without the UI. Core answers from fields the test sets and
 * logs connect, disconnect and change calls, while Device keeps prefs in a map. The scope uses
 * Dispatchers.Unconfined, so work the model launches starts at once on the test's thread. main()
 * rewrites the main reply and refreshes the model before each check.
 */
package ru.veltero.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.veltero.app.core.ApiResult
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreRefused
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.Tunnel

/** The rules the Home and Mode jobs rest on, on an AppModel over a scripted core. */
@RunWith(RobolectricTestRunner::class)
class HomeModeRulesTest {
    private val t = Texts(emptyMap())

    private class Core : CoreApi {
        var main: JsonObject = JsonObject(emptyMap())
        val calls = mutableListOf<String>()
        var connectAnswer: CompletableDeferred<CoreState>? = null
        var changeError: Exception? = null
        // Suspends until cancelled, so a wait for state never yields a value.
        override suspend fun state(waitSeq: Long?): CoreState = awaitCancellation()
        override suspend fun settings(mode: Int?, services: Map<String, Boolean>?, apps: Map<String, Boolean>?, sites: List<String>?) = CoreState()
        // With connectAnswer unset, connect answers at once with an Error tunnel and
        // no_subscription; when it is set, connect suspends until the test completes it.
        override suspend fun connect(): CoreState { calls += "connect"; return connectAnswer?.await() ?: CoreState(tunnel = Tunnel.Error, errorCode = "no_subscription") }
        override suspend fun disconnect(): CoreState { calls += "disconnect"; return CoreState(tunnel = Tunnel.Off) }
        // The call is logged before changeError is thrown, so failed attempts also count in calls.
        override suspend fun changeServer(): CoreState { calls += "change"; changeError?.let { throw it }; return CoreState(tunnel = Tunnel.On) }
        override suspend fun api(cmd: String, args: JsonObject) = if (cmd == "main") ApiResult(true, main, "", "") else ApiResult(false, null, "", "")
        override suspend fun logs() = emptyList<String>()
        override suspend fun post(path: String, body: JsonObject) = JsonObject(emptyMap())
    }

    private class Device : Platform {
        val prefs = HashMap<String, String>()
        override fun loadPref(key: String) = prefs[key]
        override fun savePref(key: String, value: String) { prefs[key] = value }
        override fun copy(text: String) {}
        override fun paste(): String? = null
        override fun openUrl(url: String) = false
        override val osLabel = "test"
        override fun systemDark() = false
        override fun reduceMotion() = true
    }

    private val core = Core()
    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh core, prefs and
     * model.
     */
    private val m = AppModel(core, Device(), CoroutineScope(Dispatchers.Unconfined))

    private fun now() = System.currentTimeMillis() / 1000

    /** Main info with a subscription of [status] ending in [left] seconds (null: none). */
    private fun main(status: String? = null, left: Long = 0, active: Boolean = true, trial: Boolean = false) {
        core.main = buildJsonObject {
            if (status != null) putJsonObject("subscription") {
                // left 0 writes expires_at 0, which means no end date; any other left counts from
                // now, so a negative value is already past.
                put("status", status); put("expires_at", if (left == 0L) 0 else now() + left); put("active", active)
            }
            put("trial_available", trial)
        }
        // Blocks until refreshMain finishes, so the new subscription is in the model before the
        // next assertion.
        runBlocking { m.refreshMain() }
    }

    @Test
    fun normDomainAndIsDomain() {
        assertEquals("example.com", normDomain("  HTTPS://www.Example.COM/path?q=1#top"))
        assertEquals("пример.рф", normDomain("http://Пример.рф:8080"))
        assertEquals("mail.example.com", normDomain("mail.example.com"))
        assertTrue(isDomain("example.com") && isDomain("пример.рф") && isDomain("a-b.co.uk"))
        // Anything dotted, without spaces and within 253 characters passes too; the core has the last word.
        assertTrue(isDomain("bad_name.com") && isDomain("1.2"))
        assertFalse(isDomain("localhost") || isDomain("two words.com") || isDomain(""))
        // 250 underscores plus .com make 254 characters, one over the limit.
        assertFalse(isDomain("_".repeat(250) + ".com"))
    }

    @Test
    fun subKindFollowsStatusExpiryAndTrialOffer() {
        assertEquals(SubKind.None, m.sub)
        assertFalse(m.subKnown)
        main("active", left = 3600); assertEquals(SubKind.Active, m.sub); assertTrue(m.hasAccess)
        // No end date still counts as active.
        main("active"); assertEquals(SubKind.Active, m.sub)
        // Status is matched regardless of case: Trial and trial both give Trial.
        main("Trial", left = 3600); assertEquals(SubKind.Trial, m.sub); assertTrue(m.hasAccess)
        main("trial", left = -10); assertEquals(SubKind.TrialEnded, m.sub); assertFalse(m.hasAccess)
        // An offered trial wins over one that has ended.
        main("trial", left = -10, trial = true); assertEquals(SubKind.TrialAvailable, m.sub)
        // active=false gives None, whatever the status says.
        main("active", left = 3600, active = false); assertEquals(SubKind.None, m.sub)
        main(); assertEquals(SubKind.None, m.sub); assertFalse(m.hasAccess)
    }

    @Test
    fun daysLeftRoundUpAndEndingSoonThresholds() {
        // daysLeft rounds up to whole days: 5 s gives 1, 86 400 s gives 1 and 86 401 s gives 2.
        main("active", left = 5); assertEquals(1, m.daysLeft)
        main("active", left = 86_400); assertEquals(1, m.daysLeft)
        main("active", left = 86_401); assertEquals(2, m.daysLeft)
        main("active"); assertEquals(0, m.daysLeft); assertNull(m.endingSoon)
        // endingSoon turns on within three days for a paid plan and within one day for a trial. It
        // is null with no end date or once the end has passed.
        main("active", left = 3 * 86_400 - 60); assertNotNull(m.endingSoon)
        main("active", left = 3 * 86_400 + 60); assertNull(m.endingSoon)
        main("trial", left = 23 * 3600); assertNotNull(m.endingSoon)
        main("trial", left = 25 * 3600); assertNull(m.endingSoon)
        main("active", left = -5); assertNull(m.endingSoon)
    }

    @Test
    fun changeServerCooldownStartsOnlyAfterSuccess() {
        // The failed change shows the core's message, and the next call still reaches the core.
        // Only the successful change starts a 30-second cooldown, which then answers the third tap
        // locally.
        core.changeError = CoreRefused("no_servers", "Нет свободных серверов")
        m.changeServer(); Thread.sleep(1100)
        assertEquals("Нет свободных серверов", m.toast?.text)
        core.changeError = null
        m.changeServer(); Thread.sleep(1100)
        assertEquals(listOf("change", "change"), core.calls)
        assertEquals(t["toasts.serverChanged"], m.toast?.text)
        m.changeServer()
        assertEquals(t.fmt("toasts.changeWait", "s" to "30"), m.toast?.text)
        assertEquals(2, core.calls.size)
    }

    @Test
    fun secondTapWhileConnectingCancelsAndTheLateAnswerIsDropped() {
        main("active", left = 86_400 * 30)
        // An uncompleted connectAnswer keeps connect suspended, which holds the model in
        // startingVpn.
        core.connectAnswer = CompletableDeferred()
        m.power()
        assertTrue(m.startingVpn)
        m.power()
        assertFalse(m.startingVpn)
        assertEquals(Tunnel.Off, m.state.tunnel)
        m.power()
        assertEquals(listOf("connect", "disconnect"), core.calls)
        // The answer for the cancelled connect comes last and must not turn the tunnel back on or
        // leave any busy flag set.
        core.connectAnswer!!.complete(CoreState(tunnel = Tunnel.On))
        assertEquals(Tunnel.Off, m.state.tunnel)
        assertFalse(m.connectPending || m.powerBusy)
    }

    @Test
    fun powerWithoutAccessOffersTrialOrPaywallAndUnknownBillingLetsTheCoreDecide() {
        // Before any main reply the model cannot tell whether there is access, so it calls
        // connect. Later taps offer the trial or a paywall without calling the core again.
        m.power()
        assertEquals(listOf("connect"), core.calls)
        main(trial = true); m.power()
        assertEquals(Dialog.Trial, m.dialog)
        m.dialog = null
        main("trial", left = -10); m.power()
        assertNotNull(m.paywall)
        assertEquals(1, core.calls.size)
    }
}
