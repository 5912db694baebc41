package ru.veltero.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.veltero.app.ui.Ic

// This file shows one part of the AppModel class: the chat, push-token, logs and
// toast handling, plus the screen-stack navigation. The members used here but
// declared in other parts are listed below as signatures.
//   var tab: Tab
//   var faq: FaqItem?
//   var dialog: Dialog?
//   val paywall: PaywallState?
//   var toast: Toast? (private set)
//   val texts: Texts
//   var theme: ThemePref (private set)
//   var chatSending: Boolean (private set)
//   var logsSending: Boolean (private set)
//   var logs: List<String>? (private set)
//   suspend fun api(cmd: String, args: JsonObject): ApiResult
//   fun closePaywall()
//   fun openChat()
//   private fun applyMessages(result: ApiResult)
class AppModel(val platform: Platform) {
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * The top of this list is the current screen. back() pops it, and selectTab() clears it.
     */
    private val stack: SnapshotStateList<Screen> = mutableStateListOf()

    private var toastSeq = 0L

    fun setThemePref(t: ThemePref) {
        theme = t
        platform.savePref("theme", t.name.lowercase())
    }

    /** Перебор вкладок не копит историю навигации. */
    fun selectTab(t: Tab) { stack.clear(); faq = null; tab = t }

    /**
     * Closes one layer per call, topmost first: dialog, then FAQ, then paywall, then the screen
     * stack. Does nothing when all are empty.
     */
    fun back() {
        when {
            dialog != null -> dialog = null
            faq != null -> faq = null
            paywall != null -> closePaywall()
            stack.isNotEmpty() -> stack.removeAt(stack.lastIndex)
        }
    }

    /** Всплывающая плашка; id позволяет автоскрытию не погасить свежее сообщение. */
    fun showToast(text: String, icon: ImageVector = Ic.check) {
        // A new id lets an older toast's auto-hide leave this toast showing.
        toastSeq += 1
        toast = Toast(text, icon, toastSeq)
    }

    fun hideToast(id: Long) {
        // Clears the toast only if it is still the one that scheduled the hide.
        if (toast?.id == id) toast = null
    }

    /** Вопрос в поддержку; false — если текст пуст или предыдущий ещё отправляется. */
    fun sendMessage(text: String): Boolean {
        val clean = text.trim()
        // chatSending blocks a second send until the first one finishes.
        if (clean.isEmpty() || chatSending) return false
        chatSending = true
        scope.launch {
            try {
                // null — ответа нет за 32 с
                val result = withTimeoutOrNull(32_000) { sendRequest(clean) }
                if (result == null || !result.ok) {
                    // An empty server message falls back to the localized text.
                    showToast(result?.message?.ifEmpty { null } ?: texts["support.sendError"], Ic.info)
                    return@launch
                }
                applyMessages(result)
                askPushOnce()
            } finally {
                // Runs on timeout and on failure too, so sending never stays locked.
                chatSending = false
            }
        }
        return true
    }

    // ---- push -----------------------------------------------------------------

    private var pushCheckedAt = 0L

    /** Токен уходит на сервер, если он сменился или наступил новый день; без force —
     * не чаще раза в 10 минут. */
    private suspend fun syncPush(force: Boolean = false) {
        val now = nowMillis()
        if (!force && now - pushCheckedAt < 10 * 60_000) return
        // Set before the token fetch, so a failed attempt also waits 10 minutes (600 000 ms).
        pushCheckedAt = now

        val token = runCatching { platform.pushToken() }.getOrNull() ?: return
        val sig = "${token.platform}:${token.env}:${token.token}"
        // Whole days since the epoch, e.g. now = 90 000 000 gives "1".
        val day = (now / 86_400_000L).toString()
        // Skips the resend only if both the signature and the day match, so the token still goes
        // out once per new day.
        if (platform.loadPref("push.sent") == sig && platform.loadPref("push.day") == day) return

        val result = api("push_token", buildJsonObject {
            put("platform", token.platform)
            put("token", token.token)
            put("env", token.env)
        })
        // Saved only on success, so a failed send is retried.
        if (result.ok) {
            platform.savePref("push.sent", sig)
            platform.savePref("push.day", day)
        }
    }

    /**
     * Разрешение на пуши спрашивается один раз: метка `push.asked` ставится до запроса.
     */
    private suspend fun askPushOnce() {
        if (platform.loadPref("push.asked") != null) return
        // Marked before asking, so a failing prompt is never shown again.
        platform.savePref("push.asked", "1")
        runCatching { platform.askPushPermission() }
        // force — не ждать 10-минутного интервала синка токена
        syncPush(force = true)
    }

    /** Тап по системному пушу — chat открывает поддержку, url уезжает в браузер. */
    fun openFromPush(open: String, url: String) {
        when {
            open == "chat" -> openChat()
            // Only https URLs open; other values of open are ignored.
            open == "url" && url.startsWith("https://") -> platform.openUrl(url)
        }
    }

    fun openLogs() {
        stack += Screen.Logs
        // null means loading. A load timeout gives an empty list.
        logs = null
        scope.launch { logs = withTimeoutOrNull(5_000) { loadLogs() }.orEmpty() }
    }

    fun copyLogs() {
        platform.copy(logs.orEmpty().joinToString("\n"))
        showToast(texts["logs.copied"], Ic.copy)
    }

    /** Отправляет последние строки логов в поддержку. */
    fun sendLogs() {
        val lines = logs.orEmpty()
        if (lines.isEmpty() || logsSending) return
        logsSending = true
        scope.launch {
            try {
                // Шапка и хвост логов вместе укладываются в 31 900 символов
                val header = "Логи (${platform.osLabel}, Sampleapp 1.1.30):\n"
                // Keeps at most the last 300 lines, then trims from the front to fit the character
                // limit.
                val tail = lines.takeLast(300).joinToString("\n")
                    .takeLast((31_900 - header.length).coerceAtLeast(0))
                    .dropWhile(Char::isLowSurrogate)   // обрезка могла разрезать суррогатную пару
                // null — ответа нет за 32 с
                val result = withTimeoutOrNull(32_000) { sendLogRequest(header, tail) }
                if (result?.ok == true) showToast(texts["logs.sent"], Ic.send)
                else showToast(result?.message?.ifEmpty { null } ?: texts["logs.sendError"], Ic.info)
            } finally {
                logsSending = false
            }
        }
    }
}
