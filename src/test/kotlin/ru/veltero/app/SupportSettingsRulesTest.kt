/*
 * Checks the rules of AppModel against an in-memory core (Core) and platform (Host): text and link
 * fallbacks, FAQ and quick-reply parsing, where the chat opens and how the read marker moves,
 * sending, transfer checks, log trimming and quitting. Core records every api command with its
 * arguments in calls, and answers through reply, so each test sets reply first, acts on m, then
 * reads the arguments back through cmds. Host keeps preferences in a map and counts permission
 * prompts and quits. The scope runs on Dispatchers.Unconfined, so a coroutine started by the model
 * runs inline until it first suspends, and the assertions can follow the calls directly.
 */
package ru.veltero.app

import android.os.Looper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.veltero.app.core.ApiResult
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreState
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.screens.faqIcon

/** The rules jobs 12–19 rest on, on the model over a scripted core. */
@RunWith(RobolectricTestRunner::class)
class SupportSettingsRulesTest {
    /**
     * Texts with no content gives the built-in defaults, which serve as the expected values
     * throughout.
     */
    private val t = Texts(emptyMap())
    private fun json(s: String): JsonObject = Json.parseToJsonElement(s).jsonObject
    /**
     * Builds a successful result whose data is the parsed JSON, or null when no data is given.
     */
    private fun ok(data: String? = null) = ApiResult(true, data?.let { Json.parseToJsonElement(it) }, "", "")

    private class Core : CoreApi {
        var st = CoreState(seq = 1, shortId = "ME1234")
        val calls = ArrayList<Pair<String, JsonObject>>()
        var reply: suspend (String) -> ApiResult = { ApiResult(true, null, "", "") }
        var lines = listOf<String>()
        val posted = ArrayList<String>()
        // Only the first, non-waiting read returns st; any wait for a newer seq suspends until
        // cancelled, so a running model never sees st change, and the quit test builds a second
        // model instead.
        override suspend fun state(waitSeq: Long?) = if (waitSeq == null) st else awaitCancellation()
        override suspend fun settings(mode: Int?, services: Map<String, Boolean>?, apps: Map<String, Boolean>?, sites: List<String>?) = st
        override suspend fun connect() = st
        // Recorded in posted so the quit test can check that the disconnect comes before the quit
        // request.
        override suspend fun disconnect() = st.also { posted += "disconnect" }
        override suspend fun changeServer() = st
        override suspend fun api(cmd: String, args: JsonObject): ApiResult { calls += cmd to args; return reply(cmd) }
        override suspend fun logs() = lines
        // The quit path throws, so the quit test shows that the app still quits when the core
        // fails.
        override suspend fun post(path: String, body: JsonObject): JsonObject { posted += path; if (path == "/v1/quit") error("gone"); return JsonObject(emptyMap()) }
    }

    private class Host : Platform {
        val prefs = HashMap<String, String>()
        var asked = 0
        var quits = 0
        override fun loadPref(key: String) = prefs[key]
        override fun savePref(key: String, value: String) { prefs[key] = value }
        override fun copy(text: String) {}
        override fun paste(): String? = null
        override fun openUrl(url: String) = false
        override suspend fun askPushPermission(): Boolean { asked++; return true }
        /**
         * The send test expects this to be saved as "fcm:production:tok", with the middle part
         * added by the model.
         */
        override suspend fun pushToken() = PushToken("fcm", "tok")
        override val osLabel = "Test"
        override fun quit() { quits++ }
        override fun systemDark() = false
        override fun reduceMotion() = false
    }

    private val scope = CoroutineScope(Dispatchers.Unconfined + Job())
    private val core = Core()
    private val phone = Host()
    /**
     * JUnit makes a new instance for each test method, so every test gets its own core, host and
     * model.
     */
    private val m = AppModel(core, phone, scope)
    /** Compose's apply notifications for this test's state writes run on the main looper: let them
     *  run now, before a later test's phone starts the UI dispatcher afresh. */
    @After fun stop() { scope.cancel(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Arguments of every recorded call to cmd, oldest first; an empty list means the model never
     * asked.
     */
    private fun cmds(cmd: String) = core.calls.filter { it.first == cmd }.map { it.second }

    @Test
    fun textsOverrideFallBackToDefaultsThenToTheKeyAndLinksNeedHttp() {
        val c = Texts(json("""{"texts":{"support.title":"Помощь","support.cta":"  ","support.online":5},"support.cta":"Чат",
            "support.online":"x","brand":"Top","links":{"telegram":"https://t.me/x","vk":"vk.com/x","n":5}}""").toMap())
        assertEquals("Помощь", c["support.title"])
        assertEquals(t["support.cta"], c["support.cta"]) // blank nested: the default, not the top level
        // A nested value that is not a string is ignored, and the top-level "x" is not used in its
        // place either: the default wins.
        assertEquals(t["support.online"], c["support.online"])
        assertEquals("Top", c["brand"]) // nested lacks it: top level
        // A key found nowhere comes back unchanged.
        assertEquals("no.such.key", c["no.such.key"])
        // The default template for transfer.step gets "2" substituted for n.
        assertEquals("Шаг 2 из 2", c.fmt("transfer.step", "n" to "2"))
        assertEquals("https://t.me/x", c.link("telegram"))
        // Only http values count: "vk.com/x" has no scheme, 5 is not a string and privacy is
        // missing.
        assertNull(c.link("vk")); assertNull(c.link("n")); assertNull(c.link("privacy"))
    }

    @Test
    fun faqAndQuickRepliesFromContentOrDefaultsAndTheIconByKey() {
        val faq = Texts(json("""{"faq":[{"q":"A","steps":["1","2"],"a":"x"},{"question":"B","answer":"b","icon":"card","id":"pay"},
            {"a":"no question"},"junk",{"q":"C","a":" "}],"quick_replies":["Да",{"q":"Нет"},[1]]}""").toMap())
        // Steps win over a; a single answer becomes one step. Entries with no question and
        // non-objects are dropped. An item with no id gets "s" plus its index in the raw array, so
        // C is s4. A missing icon is "info".
        assertEquals(listOf(FaqItem("s0", "info", "A", listOf("1", "2")), FaqItem("pay", "card", "B", listOf("b")),
            FaqItem("s4", "info", "C", emptyList())), faq.getFaq())
        assertEquals(listOf("Да", "Нет"), faq.getQuickReplies())
        // Missing keys, empty lists, the wrong JSON types and lists with no valid entries all fall
        // back to the defaults.
        for (raw in listOf("""{}""", """{"faq":[],"quick_replies":[]}""", """{"faq":{"q":"A"},"quick_replies":"x"}""", """{"faq":[{"a":"b"}]}""")) {
            val c = Texts(json(raw).toMap())
            assertEquals(Texts.DEFAULT_FAQ, c.getFaq()); assertEquals(Texts.DEFAULT_QUICK, c.getQuickReplies())
        }
        assertEquals(Ic.plug, faqIcon("plug"))
        // Every default FAQ entry has an icon with its own picture, not the info fallback.
        assertTrue(Texts.DEFAULT_FAQ.all { faqIcon(it.icon) != Ic.info })
        assertEquals(Ic.info, faqIcon("unknown"))
    }

    @Test
    fun chatOpensAtTheFirstUnreadAndTheReadMarkerIsPerIdAndOnlyMovesForward() {
        var msgs = """[{"id":"1","mine":true},{"id":"2"},{"id":"3","mine":true},{"id":"4"},{"id":"5"}]"""
        core.reply = { cmd -> when (cmd) { "main" -> ok("""{"support_unread":2}"""); "messages" -> ok("""{"messages":$msgs}"""); else -> ok() } }
        m.start()
        val key = "support.lastRead.ME1234"
        // back pops the previous Chat screen, so each call opens the chat afresh and fetches the
        // current msgs.
        fun open(): Int { m.back(); m.openChat(); return m.chatOpeningIndex }
        assertEquals(5, open()) // no marker: the first of the last 2 incoming (index 3), + header and greeting
        assertEquals("3", phone.prefs[key]) // seeded with the message before it
        assertEquals(0, m.main?.supportUnread)
        // The marker never moves back: the later call with a smaller argument leaves "4" in place.
        m.markChatVisible(4); m.markChatVisible(2)
        assertEquals("4", phone.prefs[key])
        // Marker at id 4: the first newer incoming is id 5 at index 4, plus 2 gives 6.
        assertEquals(6, open()) // the first incoming newer than the marker
        m.markChatVisible(5)
        assertEquals(7, open()) // nothing unread: after the last message
        msgs = """[{"id":"1","mine":true},{"id":"2","unread":true}]"""
        // Message 2 is at index 1, plus 2 gives 3.
        assertEquals(3, open()) // the unread flag wins over the marker
        msgs = "[]"
        // An empty thread opens at 0.
        assertEquals(0, open())
        assertEquals(listOf(Screen.Chat), m.stack.toList())
    }

    @Test
    fun sendRefusesEmptyTextWaitsForTheFirstShowsFailuresAndAsksForPushOnce() {
        m.start()
        val gate = CompletableDeferred<ApiResult>()
        // The gate keeps send_message suspended until the test completes it.
        core.reply = { cmd -> if (cmd == "send_message") gate.await() else ok() }
        assertFalse(m.sendMessage("   "))
        assertTrue(m.sendMessage(" Привет "))
        // Refused while the first send is pending, and never sent: "ещё" is missing from the list
        // checked below.
        assertFalse(m.sendMessage("ещё")) // the first is still on its way
        // A failure with an empty message shows the default send error.
        gate.complete(ApiResult(false, null, "core", ""))
        assertEquals(t["support.sendError"], m.toast?.text)
        core.reply = { cmd -> if (cmd == "send_message") ApiResult(false, null, "rate", "Слишком часто") else ok() }
        m.sendMessage("a")
        assertEquals("Слишком часто", m.toast?.text)
        // Failed sends do not ask for push permission.
        assertEquals(0, phone.asked)
        core.reply = { cmd -> if (cmd == "send_message") ok("""{"messages":[{"id":"9","mine":true,"text":"b"}]}""") else ok() }
        // Each reply completes at once, so "c" is not refused as "ещё" was; the returned messages
        // replace the chat, which is why only "b" is shown.
        m.sendMessage("b"); m.sendMessage("c")
        assertEquals(listOf("Привет", "a", "b", "c"), cmds("send_message").map { (it["text"] as JsonPrimitive).content })
        assertEquals(listOf("b"), m.chat.map { it.text })
        assertEquals(1, phone.asked) // asked once, after the first delivered message
        assertEquals("1", phone.prefs["push.asked"])
        assertEquals("fcm:production:tok", phone.prefs["push.sent"])
        // The token also reaches the core through a push_token command.
        assertEquals("tok", (cmds("push_token").last()["token"] as JsonPrimitive).content)
    }

    @Test
    fun transferChecksIdAndCodeBeforeAskingTheServer() {
        m.start()
        m.openTransfer()
        // A blank ID is refused locally and never reaches the server.
        m.transferNext("  ")
        assertEquals(t["transfer.errEmpty"], m.transfer.error)
        // The own ID still matches after trimming, whatever the case.
        m.transferNext(" me1234 ")
        assertEquals(t["transfer.errSelf"], m.transfer.error)
        core.reply = { ApiResult(false, null, "bad_id", "") }
        m.transferNext("abc")
        // An unknown server error with no message shows the generic text and stays on step 1.
        assertEquals(1 to t["transfer.errGeneric"], m.transfer.step to m.transfer.error)
        core.reply = { ok() }
        m.transferNext(" abc ")
        assertEquals("ABC", (cmds("transfer_request").last()["from"] as JsonPrimitive).content)
        assertEquals(2, m.transfer.step)
        // Non-digits are stripped; three digits are refused without a confirm call, while four are
        // sent.
        m.transferSubmit("1-2-3")
        assertEquals("123" to t["transfer.errCodeEmpty"], m.transfer.code to m.transfer.error)
        assertTrue(cmds("transfer_confirm").isEmpty())
        core.reply = { ApiResult(false, null, "bad_code", "Неверный код") }
        m.transferSubmit("12 34")
        assertEquals("Неверный код", m.transfer.error)
        assertEquals("1234", (cmds("transfer_confirm").last()["code"] as JsonPrimitive).content)
        core.reply = { ok() }
        m.transferSubmit("123456")
        assertEquals(Tab.Settings, m.tab)
        assertTrue(m.stack.isEmpty())
        assertEquals(t["transfer.done"], m.toast?.text)
    }

    @Test
    fun logsGoWithAHeaderAndTheTailOfAtMost300LinesWithin31900Chars() {
        m.start()
        fun send(lines: List<String>): String {
            core.lines = lines; m.openLogs(); m.sendLogs()
            // Every log send carries kind "logs"; the text is returned for checking.
            return (cmds("send_message").last().also { assertEquals("logs", (it["kind"] as JsonPrimitive).content) }["text"] as JsonPrimitive).content
        }
        val header = "Логи (Test, Sampleapp 1.1.30):\n"
        val short = send((0 until 400).map { "line $it" })
        // Of 400 lines only the last 300 are kept, after the header built from osLabel.
        assertEquals(header + (100 until 400).joinToString("\n") { "line $it" }, short)
        val long = send((0 until 300).map { "$it ".padEnd(200, 'x') })
        // 300 lines of 200 chars plus 299 newlines is 60,299 chars, so the text is cut to exactly
        // 31,900, header included, keeping the end.
        assertEquals(31_900, long.length)
        assertTrue(long.startsWith(header) && long.endsWith("299 ".padEnd(200, 'x')))
        for (pad in listOf("", "x")) { // one of the two cuts falls inside a surrogate pair
            // 20,000 emoji are 40,000 UTF-16 chars; the optional "x" shifts the cut by one, so one
            // of the two runs would split a pair.
            val cut = send(listOf(pad + "😀".repeat(20_000))).removePrefix(header)
            assertFalse(cut.first().isLowSurrogate())
        }
        assertEquals(t["logs.sent"], m.toast?.text)
        send(emptyList())
        // Four sends above (the short, long and two emoji runs) and none for the empty list.
        assertEquals(4, cmds("send_message").size) // no lines: nothing sent
    }

    @Test
    fun quitAsksOnlyWhileTheTunnelIsWantedAndQuitsEvenIfTheCoreFails() {
        m.start()
        m.requestQuit()
        // With the tunnel not wanted, quit happens at once and no dialog opens.
        assertEquals(1 to null, phone.quits to m.dialog)
        core.st = core.st.copy(seq = 2, wantOn = true)
        // A new model is needed because Core never delivers the change to the running one.
        val live = AppModel(core, phone, scope).apply { start() }
        live.requestQuit()
        assertEquals(Dialog.Quit, live.dialog)
        live.confirmQuit()
        assertEquals(listOf("disconnect", "/v1/quit"), core.posted.takeLast(2))
        // The second quit still happens even though the core's quit request threw.
        assertEquals(2, phone.quits)
    }
}
