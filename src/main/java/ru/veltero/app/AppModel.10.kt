package ru.veltero.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.veltero.app.core.ApiResult
import ru.veltero.app.core.parseMessages
import ru.veltero.app.ui.Ic

class AppModel(val platform: Platform) {

    fun transferNext(input: String) {
        val id = input.trim().uppercase()
        val err = when {
            id.isEmpty() -> texts.get("transfer.errEmpty")
            // Compared case-insensitively; skipped while shortId is empty.
            state.shortId.isNotEmpty() && id == state.shortId.uppercase() -> texts.get("transfer.errSelf")
            else -> ""
        }
        transfer = transfer.copy(from = id, error = err)
        if (err.isNotEmpty()) return
        transfer = transfer.copy(loading = true)
        scope.launch {
            val r = api("transfer_request", buildJsonObject { put("from", id) })
            if (r.ok) transfer = transfer.copy(step = 2, code = "", error = "", loading = false)
            else transfer = transfer.copy(error = if (r.message.isNotEmpty()) r.message else texts.get("transfer.errGeneric"), loading = false)
        }
    }
    fun transferResend() {
        scope.launch {
            val r = api("transfer_request", buildJsonObject { put("from", transfer.from) })
            if (r.ok) showToast(texts.get("transfer.resent"), Ic.send)
            else showToast(if (r.message.isNotEmpty()) r.message else texts.get("toasts.failed"), Ic.info)
        }
    }
    fun transferSubmit(code: String) {
        val digits = code.filter { it.isDigit() }
        // Non-digits are dropped; fewer than 4 digits never reach the server.
        if (digits.length < 4) { transfer = transfer.copy(code = digits, error = texts.get("transfer.errCodeEmpty")); return }
        transfer = transfer.copy(code = digits, error = "", loading = true)
        scope.launch {
            val r = api("transfer_confirm", buildJsonObject { put("from", transfer.from); put("code", digits) })
            if (!r.ok) transfer = transfer.copy(error = if (r.message.isNotEmpty()) r.message else texts.get("transfer.errGeneric"), loading = false)
            else { transfer = TransferState(); stack.clear(); tab = Tab.Settings; refreshMain(); showToast(texts.get("transfer.done"), Ic.check) }
        }
    }

    var chatOpeningIndex = 0
        private set

    private var chatPoll: Job? = null

    fun openChat() {
        faq = null
        // Already on top: avoid a duplicate screen and a second poll loop.
        if (stack.lastOrNull() == Screen.Chat) return
        chatLoaded = false
        stack.add(Screen.Chat)
        // Cancel any earlier loop so only one poll runs.
        chatPoll?.cancel()
        // Poll messages every 5 s while the chat screen stays on top
        chatPoll = scope.launch { while (isActive && stack.lastOrNull() == Screen.Chat) { loadMessages(); delay(5000) } }
    }

    /**
     * One read marker per shortId.
     */
    private val chatReadKey get() = "support.lastRead.${state.shortId}"

    fun markChatVisible(id: Long) {
        val last = platform.loadPref(chatReadKey)?.toLongOrNull() ?: 0L
        // The marker only moves forward; an older visible id never lowers it.
        if (id > last) platform.savePref(chatReadKey, id.toString())
    }

    private suspend fun loadMessages() {
        // A request over 32 s is dropped without touching the chat, and the poll loop keeps going.
        val r = withTimeoutOrNull(32000) { api("messages") } ?: return
        if (r.ok) applyMessages(r)
    }

    private fun applyMessages(r: ApiResult) {
        val list = parseMessages(r.data)
        if (!chatLoaded) {
            val lastId = platform.loadPref(chatReadKey)?.toLongOrNull()
            // First incoming message that is unread or newer than the last read one
            val unreadFrom = list.indexOfFirst { !it.mine && (it.unread || (lastId != null && (it.id.toLongOrNull() ?: 0L) > lastId)) }
            val supportUnread = main?.supportUnread ?: 0
            val anchor = when {
                unreadFrom >= 0 -> unreadFrom
                // Without a saved marker, anchor at the first of the last supportUnread incoming
                // messages. Example: incoming at indices 1, 4, 6 and supportUnread 2 give 4.
                lastId == null && supportUnread > 0 -> list.indices.filter { !list[it].mine }.takeLast(supportUnread).firstOrNull()
                else -> null
            }
            // Seed the read marker with the message just before the anchor, or 0 when the anchor
            // is first, so later opens use lastId.
            if (lastId == null && anchor != null) platform.savePref(chatReadKey, (list.getOrNull(anchor - 1)?.id?.toLongOrNull() ?: 0L).toString())
            // Example: with 10 messages and anchor 3 this gives 5; with no anchor it gives 12; an
            // empty list gives 0.
            chatOpeningIndex = if (list.isEmpty()) 0 else (anchor ?: list.size) + 2
        }
        chat.clear(); chat.addAll(list)
        chatLoaded = true
        if ((main?.supportUnread ?: 0) > 0) main = main?.copy(supportUnread = 0)
    }

}
