package ru.veltero.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.veltero.app.ui.screens.LICENSES
import ru.veltero.stub.Phone
import ru.veltero.stub.StandInCore
import ru.veltero.stub.StandInPush
import java.io.File

/** Jobs 12–19 and 28: the Support and Settings tabs through the app as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class SupportSettingsTest {
    private val t = Texts(emptyMap())
    private val app get() = RuntimeEnvironment.getApplication()
    private fun core(name: String) = File(app.filesDir, "core/$name")
    private fun pref(key: String) = app.getSharedPreferences("veltero_ui", Context.MODE_PRIVATE).getString(key, null)
    /**
     * The text of the first clip item; the non-null assertions fail the test if nothing was
     * copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    /**
     * Calls the model directly, then waits so that the launched work and the recomposition settle.
     */
    private fun Phone.main(block: AppModel.() -> Unit): Phone { model.block(); return wait() }
    /** Replaces the text of the only field on screen, as a user selecting all and typing does. */
    private fun Phone.set(text: String): Phone {
        // single fails unless exactly one field has SetText; setting the text replaces it, unlike
        // Phone.type, which appends.
        nodes().single { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        return wait()
    }

    /** Taps [text]; one low on the small test screen (under the tab bar) is first scrolled up, as a person does. */
    private fun Phone.go(text: String): Phone {
        // A text that is not found goes straight to tap, which fails with the visible texts
        // listed.
        val n = find(text) ?: return tap(text)
        val y = n.positionInRoot.y + n.size.height / 2 // unclipped: off-screen nodes too
        // Below the bottom 130 dp of the root view, converted to pixels by density, the node sits
        // under the tab bar.
        if (y > root().view.height - 130 * activity.resources.displayMetrics.density)
            // Scrolls the nearest scrollable ancestor so the node's centre meets the list's
            // centre, then waits 700 ms for the scroll to settle; with no such ancestor the tap
            // goes ahead as it is.
            generateSequence(n.parent) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                ?.let { it.config[SemanticsActions.ScrollBy].action!!(0f, y - it.boundsInRoot.center.y); wait(700) }
        return tap(text)
    }

    /**
     * Tests that pay set this global, so the others start unpaid.
     */
    @After fun reset() { StandInCore.paidUntil = 0 }

    @Test
    fun faqListOpensItsSheetWithStepsAndTheChatButton() {
        val p = Phone().wait(1500).go(t["tabs.support"])
        Texts.DEFAULT_FAQ.forEach { assertTrue(it.q, p.has(it.q)) } // no faq in the content: defaults
        val f = Texts.DEFAULT_FAQ[0]
        p.go(f.q).wait(500)
        // Opening an item puts it in model.faq, which the sheet shows.
        assertEquals(f, p.model.faq)
        f.steps.forEach { assertTrue(it, p.has(it)) }
        // The button closes the sheet and puts Chat on top.
        p.go(t["support.faqNotHelped"]).wait(500)
        assertNull(p.model.faq)
        assertEquals(Screen.Chat, p.model.stack.last())
    }

    @Test
    fun chatOpensAtTheUnreadPollsSendsAndSyncsThePushToken() {
        // Written before the phone starts, so the chat has a thread from the first fetch; mkdirs
        // because the core folder may not exist yet.
        core("chat.json").apply { parentFile!!.mkdirs() }.writeText(
            """[{"id":"1","mine":true,"text":"Не работает"},{"id":"2","mine":false,"text":"Какой у вас провайдер?","unread":true},
               {"id":"3","mine":false,"text":"И город?","unread":true}]""")
        val p = Phone().wait(1500).go(t["tabs.support"]).go(t["support.cta"]).wait(1000)
        assertTrue(PushRoute.chatOpen)
        assertEquals(3, p.model.chatOpeningIndex) // anchored at the first unread reply (index 1) + header, greeting
        assertTrue(p.has("И город?"))
        // The marker key ends with the account's short ID.
        assertEquals("3", pref("support.lastRead.${p.model.state.shortId}")) // all shown: read up to 3

        // Support answers while the chat is on top: the 5 s poll brings it.
        core("chat.json").writeText(core("chat.json").readText().trimEnd().removeSuffix("]") + """,{"id":"4","mine":false,"text":"Ответ"}]""")
        // Longer than the 5 s poll, so at least one poll runs.
        p.wait(5500)
        assertTrue(p.has("Ответ"))

        p.type("Москва, МТС")
        // The keyboard's action key sends the typed message.
        p.nodes().single { it.config.getOrNull(SemanticsActions.OnImeAction) != null }.config[SemanticsActions.OnImeAction].action!!()
        p.wait(1000)
        assertTrue(p.texts().toString(), p.texts().contains("Москва, МТС"))
        // The first sent message triggers the push prompt and the token sync.
        assertEquals("1", pref("push.asked"))
        assertTrue(core("push.json").readText().contains(StandInPush.token(app).token))
        p.back()
        assertFalse(PushRoute.chatOpen)
    }

    @Test
    fun quickReplySendsItsLabelOnAFreshThread() {
        val p = Phone().wait(1500).go(t["tabs.support"]).go(t["support.cta"]).wait(1000)
        val q = Texts.DEFAULT_QUICK[2]
        p.go(q).wait(1000)
        assertTrue(core("chat.json").readText().contains(q))
        // The chips show only on a fresh thread.
        assertFalse(p.has(Texts.DEFAULT_QUICK[0])) // the chips go once the thread has a message
    }

    @Test
    fun themeIsSavedAndRestoredAndAutoFollowsTheSystem() {
        val p = Phone().wait(1500).go(t["tabs.settings"]).go(t["settings.themeDark"])
        assertEquals(ThemePref.Dark, p.model.theme)
        assertEquals("dark", pref("theme"))
        // A second Phone stands for a restart, reading the saved preference.
        val again = Phone().wait(500) // a restart: the saved theme comes back
        assertEquals(ThemePref.Dark, again.model.theme)
        again.go(t["tabs.settings"]).go(t["settings.themeAuto"])
        assertEquals("auto", pref("theme"))
        RuntimeEnvironment.setQualifiers("+night")
        // Only checks that the platform reads the system night mode.
        assertTrue(again.model.platform.systemDark())
    }

    @Test
    fun subscriptionScreenShowsStatusAndHistoryAndRenewOpensThePaywall() {
        // Seconds since the epoch, 40 days ahead, so the subscription is active.
        StandInCore.paidUntil = System.currentTimeMillis() / 1000 + 40 * 86_400
        val p = Phone().wait(1500).go(t["tabs.settings"]).go(t["settings.subscription"])
        // The history header is shown upper-cased.
        assertTrue(p.texts().toString(), p.has(t["subscr.status.active"]) && p.has(t["subscr.history"].uppercase()) && p.has(t["subscr.empty"]))
        p.go(t["subscr.btn.active"]).wait(500)
        // Renewing opens the paywall on plan "m3".
        assertEquals("m3", p.model.paywall?.plan)
    }

    @Test
    fun transferChecksTheIdAndCodeThenMovesTheSubscription() {
        val p = Phone().wait(1500).go(t["tabs.settings"]).go(t["settings.transfer"])
        p.go(t["transfer.s1Btn"])
        assertTrue(p.has(t["transfer.errEmpty"]))
        p.set(p.model.state.shortId.lowercase()).go(t["transfer.s1Btn"])
        assertTrue(p.has(t["transfer.errSelf"]))
        p.set("abc123").go(t["transfer.s1Btn"]).wait(500)
        assertTrue(p.has(t["transfer.s2Title"]))
        // type appends to the own ID already in the field, which is then refused with the
        // short-code message.
        p.type("12").go(t["transfer.s2Btn"])
        assertTrue(p.has(t["transfer.errCodeEmpty"]))
        p.set("000000").go(t["transfer.s2Btn"]).wait(500)
        assertTrue(p.texts().toString(), p.has("Неверный код"))
        p.go(t["transfer.resend"]).wait(300)
        assertTrue(p.has(t["transfer.resent"]))
        val code = StandInCore::class.java.getDeclaredField("transferCode").apply { isAccessible = true }.get(null) as String
        p.set(code).go(t["transfer.s2Btn"]).wait(800)
        assertEquals(Tab.Settings, p.model.tab)
        assertTrue(p.model.stack.isEmpty() && p.has(t["transfer.done"]))
    }

    @Test
    fun copyIdTelegramAboutAndLicences() {
        val p = Phone().wait(1500).go(t["tabs.settings"]).go(t["settings.copyId"])
        assertEquals(p.model.state.shortId, clip())
        assertTrue(p.has(t["toasts.idCopied"]))
        p.go(t["settings.telegram"])
        // The Telegram button starts an activity whose data is the support link.
        assertEquals("https://t.me/veltero_support", shadowOf(app).nextStartedActivity.dataString)
        p.go(t["settings.about"]).go(t["about.privacy"])
        assertTrue(p.has(t["toasts.noLink"])) // no privacy link in the content
        p.go(t["about.licenses"])
        assertTrue(p.has(LICENSES[0].first))
        p.back()
        assertTrue(p.has(t["about.text"]))
        p.back()
        assertTrue(p.has(t["settings.title"]))
    }

    @Test
    fun logsLoadCopyAndGoToSupport() {
        val p = Phone().wait(1500).go(t["tabs.settings"]).go(t["settings.logs"]).wait(500)
        // openLogs fills model.logs from the core.
        val lines = p.model.logs!!
        assertTrue(lines.isNotEmpty() && p.has(lines[0]))
        p.main { copyLogs() }
        // Copy joins the lines with newlines.
        assertEquals(lines.joinToString("\n"), clip())
        p.main { sendLogs() }.wait(500)
        assertTrue(p.has(t["logs.sent"]))
        val sent = core("chat.json").readText()
        assertTrue(sent, sent.contains("\"kind\":\"logs\"") && sent.contains("Логи (Android"))
    }

    @Test
    fun quitAsksWhileTheTunnelIsLiveThenStopsTheCoreAndFinishes() {
        StandInCore.paidUntil = System.currentTimeMillis() / 1000 + 40 * 86_400
        // Paid first, so turning on starts the tunnel.
        val p = Phone().wait(1500).go(t["home.turnOn"])
        assertTrue(p.model.tunnelLive) // connecting or on
        p.main { requestQuit() }
        assertFalse(p.activity.isFinishing)
        p.go(t["quit.ok"]).wait(800)
        assertTrue(p.activity.isFinishing)
        assertTrue(StandInCore.call("GET /v1/logs\n".toByteArray()).toString(Charsets.UTF_8).contains("POST /v1/quit"))

        // A fresh phone with the tunnel off quits without asking.
        val off = Phone().wait(1500).main { requestQuit() }
        assertNull(off.model.dialog)
        assertTrue(off.activity.isFinishing)
    }

    @Test
    fun backClosesDialogFaqPaywallScreenThenGoesHome() {
        val p = Phone().wait(1500).go(t["tabs.settings"]).go(t["settings.about"])
        // Stacks every layer at once: the screen, the paywall, an open FAQ and the quit dialog.
        p.main { openPaywall(); faq = Texts.DEFAULT_FAQ[0]; dialog = Dialog.Quit }
        // Ordered top to bottom; the tab layer counts only when it is not Home.
        val layers = listOf<AppModel.() -> Any?>({ dialog }, { faq }, { paywall }, { stack.lastOrNull() }, { tab.takeIf { it != Tab.Home } })
        // Each back must close exactly one layer, the topmost that is still open.
        for (layer in layers) {
            assertTrue(p.model.layer() != null)
            p.back()
            assertNull(p.model.layer())
        }
        // Back from the open layers ends on Home, not by closing the app.
        assertFalse(p.activity.isFinishing)
    }
}
