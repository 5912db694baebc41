/*
 * Exercises the Home and Mode tabs through Phone, which runs the app on Robolectric against
 * StandInCore. Tests tap labels taken from Texts(emptyMap()), then poll the model or the screen.
 * paid() sets StandInCore.paidUntil, and reset() clears it and the veltero.update property after
 * each test, since both are process-wide. VPN consent is answered through ShadowVpnService and the
 * intent the activity started for a result.
 */
package ru.veltero.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.veltero.app.core.Tunnel
import ru.veltero.stub.Phone
import ru.veltero.stub.StandInCore

/** Home and Mode tab jobs (4–11 of JOBS.md), driven through the app as a person would. */
@RunWith(RobolectricTestRunner::class)
class HomeModeTest {
    private val t = Texts(emptyMap())
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun reset() { StandInCore.paidUntil = 0; System.clearProperty("veltero.update") }

    /**
     * Fractional days are truncated to whole seconds: 1.5 days gives 129 600 s.
     */
    private fun paid(days: Double = 30.0) { StandInCore.paidUntil = System.currentTimeMillis() / 1000 + (days * 86_400).toLong() }

    /** Waits (up to [ms]) until [ok] holds. */
    private fun Phone.until(ms: Long = 4000, ok: Phone.() -> Boolean): Phone {
        var left = ms
        // Polls every 100 ms and returns without failing when time runs out, so the caller's
        // assertion reports the failure; 4000 ms allows 40 polls.
        while (!ok() && left > 0) { wait(100); left -= 100 }
        return this
    }

    /** Connects with the VPN consent given earlier (Robolectric's default is "not yet"). */
    private fun Phone.connect(): Phone {
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // dialog opens.
        ShadowVpnService.setPrepareResult(null)
        return tap(t["home.turnOn"]).until { model.state.tunnel == Tunnel.On }
    }

    /** Answers Android's VPN consent dialog that the app opened. */
    private fun Phone.consent(ok: Boolean): Phone {
        if (ok) ShadowVpnService.setPrepareResult(null)
        // Feeds the consent intent the activity started back to it, as accepted or cancelled.
        shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null) }
        return wait()
    }

    /** Replaces the site field's text and presses the keyboard's Done. */
    private fun Phone.enter(site: String): Phone {
        // The site field is the first node that accepts SetText; Done then submits it.
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!(AnnotatedString(site))
        return wait().done().wait(500)
    }

    @Test
    fun powerAsksConsentConnectsWithTimerAndTrafficThenDisconnects() {
        paid()
        val p = Phone().wait(1500)
        // A refused consent shows a message containing Разрешите and leaves the tunnel off.
        assertTrue(p.tap(t["home.turnOn"]).consent(false).has("Разрешите"))
        assertEquals(Tunnel.Off, p.model.state.tunnel)
        p.tap(t["home.turnOn"]).consent(true).until { model.state.tunnel == Tunnel.On }
        assertTrue(p.has(t["home.onTitle"]) && p.model.connectedFlashAt > 0)
        // The connection timer is drawn as hh:mm:ss.
        assertTrue(p.texts().toString(), p.texts().any { Regex("""\d\d:\d\d:\d\d""").matches(it) })
        // Waits up to 5 s for traffic, then both counters must appear as fmtBytes formats them.
        p.until(5000) { model.state.rx > 0 }
        assertTrue(p.has("↓ " + fmtBytes(p.model.state.rx)) && p.has("↑ " + fmtBytes(p.model.state.tx)))

        p.tap(t["home.onTitle"]).until { model.state.tunnel == Tunnel.Off }
        assertTrue(p.has(t["home.turnOn"]))
    }

    @Test
    fun changeServerTellsItChangedThenAsksToWait() {
        paid()
        val p = Phone().wait(1500).connect()
        val was = p.model.state.country
        p.tap(t["home.changeServer"]).until { !model.changingServer }
        // The server change must move to another country and show that country's name from
        // Texts.COUNTRIES.
        assertTrue(p.model.state.country != was && p.has(Texts.COUNTRIES.getValue(p.model.state.country)))
        assertTrue(p.has(t["toasts.serverChanged"]))
        p.tap(t["home.changeServer"])
        val wait = p.texts().first { it.startsWith(t["toasts.changeWait"].substringBefore("{s}")) }
        // The second tap falls inside the cooldown; the range 28 to 30 seconds allows for the time
        // passed since the change.
        assertTrue(wait, wait.filter(Char::isDigit).toInt() in 28..30)
    }

    @Test
    fun homeShowsSubscriptionEndingSoonUpdateAndCopiesTheTransferCode() {
        paid(days = 1.5)
        // 1.5 days left falls in the three-day ending-soon window, and the property carries an
        // update answer whose latest is 9.9.9.
        System.setProperty("veltero.update", """{"latest":"9.9.9"}""")
        val p = Phone().wait(2000)
        assertTrue(p.has(t["home.thanksTitle"]) && p.has(t["home.endsSubBtn"]))
        assertTrue(p.has(t.fmt("update.availableTitle", "v" to "9.9.9")))
        val code = p.model.main!!.transferCode
        // The code is shown in groups of three joined by spaces, but the clipboard must receive it
        // ungrouped.
        p.scroll(code.chunked(3).joinToString(" ")).tap(code.chunked(3).joinToString(" "))
        assertEquals(code, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertTrue(p.has(t["toasts.codeCopied"]))
    }

    @Test
    fun unpaidPowerOffersTheTrialWhichTheStandInRefuses() {
        val p = Phone().wait(1500)
        assertTrue(p.has(t.fmt("home.trialAvailTitle", "trial" to fmtDays(3))))
        p.tap(t["home.turnOn"]).tap(t["dialogs.trialOk"]).wait(500)
        assertTrue(p.has("Пробный период сейчас недоступен"))
        assertTrue(p.model.dialog == null && p.model.state.tunnel == Tunnel.Off)
    }

    @Test
    fun modeCardsSetTheCoresMode() {
        // The sites card selects mode 2; the second Phone is a fresh app whose mode must come back
        // from the core.
        Phone().wait(1500).tap(t["tabs.mode"]).tap(t["mode.sitesTitle"]).until { model.state.mode == 2 }
        // A new process: the mode comes back from the core.
        val p = Phone().wait(1500).tap(t["tabs.mode"])
        assertTrue(p.model.state.mode == 2 && p.has(t["mode.customPlaceholder"]))
        p.tap(t["mode.smartTitle"]).until { model.state.mode == 0 }
        assertTrue(p.has(t["mode.appsHint"]))
    }

    @Test
    fun serviceToggleReachesTheCore() {
        Phone().wait(1500).tap(t["tabs.mode"]).tap(t["mode.sitesTitle"]).wait(500).scroll("YouTube").tap("YouTube").wait(500)
        // A fresh Phone reads the services from the core, so YouTube being on shows the toggle was
        // stored there.
        assertTrue(Phone().wait(1500).model.state.services.first { it.id == "youtube" }.on)
    }

    @Test
    fun appSwitchedOffIsExcludedFromTheTunnel() {
        // Installs a package so that the Mode tab lists it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "ru.bank.app" })
        paid()
        val p = Phone().wait(1500).tap(t["tabs.mode"]).scroll("Bank").tap("Bank").wait(500)
        assertTrue(!p.model.state.androidApps.first { it.packageName == "ru.bank.app" }.on)
        p.tap(t["tabs.home"]).connect()
        val spec = p.tunnels.last()
        // The tunnel spec is read by reflection, and its disallowedApplications must hold only the
        // switched-off package.
        assertEquals(listOf("ru.bank.app"), spec.javaClass.getField("disallowedApplications").get(spec))
    }

    @Test
    fun customSitesAddNormalisedRefuseBadOnesAndRemove() {
        val p = Phone().wait(1500).tap(t["tabs.mode"]).tap(t["mode.sitesTitle"]).wait(500)
        p.enter("https://www.Example.com/path")
        assertTrue(p.model.state.sites == listOf("example.com") && p.has(t["toasts.siteAdded"]))
        assertTrue(p.enter("example.com").has(t["mode.errDup"]))
        assertTrue(p.enter("not a site").has(t["mode.errInvalid"]))
        // bad_name.com passes the local isDomain check, so the refusal comes from the core.
        // siteError must name the site and be shown, and the list keeps only example.com.
        p.enter("bad_name.com")
        assertTrue(p.model.siteError, p.model.siteError.contains("bad_name.com") && p.has(p.model.siteError))
        assertEquals(listOf("example.com"), p.model.state.sites)
        // The × at the end of the site's row.
        val row = p.find("example.com")!!.boundsInRoot
        // The × is the last clickable node whose vertical centre lies within the site's row.
        p.nodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot.center.y in row.top..row.bottom }
            .config[SemanticsActions.OnClick].action!!()
        p.wait(500)
        assertTrue(p.model.state.sites.isEmpty() && p.has(t["mode.customEmpty"]))
    }
}
