package ru.veltero.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.veltero.app.core.MainInfo
import ru.veltero.app.core.UpdateState

// This file shows part 3 of 10 of the AppModel class. This part holds the
// foreground handling and the refresh, reminder and update-check routines
// that run on top of the core link, together with the state they use.
// Members used here and declared in other parts:
//   val link: CoreLink
//   var state: CoreState (private set)
//   val paywall: PaywallState?
//   val update: UpdateState
//   val sub: SubKind
//   val hasAccess: Boolean
//   val endingSoon: Long?
//   var main: MainInfo? (private set)
//   var mainLoading: Boolean (private set)
//   var texts: Texts (private set)
//   suspend fun api(path: String, body: JsonObject? = null): ApiResult
//   private suspend fun corePost(path: String, body: JsonObject): JsonObject?
//   private suspend fun installUpdate()
//   private suspend fun sendPaymentFailure()
//   private suspend fun checkPaid()
//   suspend fun syncPush(push: Boolean) — its parameter has a default value
/** Логика приложения. */
class AppModel(
    private val platform: Platform,
    private val scope: CoroutineScope,
) {
    /** Когда main запрашивался последний раз — для обновления по возврату на экран. */
    private var mainAt = 0L

    /** Установить готовое обновление, когда пользователь вернётся после выдачи разрешения. */
    private var installAfterPermission = false

    /** При возврате в приложение: проверка оплаты либо обновление main и проверка обновлений. */
    fun onForeground() {
        if (link != CoreLink.Ok) return
        // While payment is pending, only the payment check runs; refresh and update work wait.
        if (paywall?.step == PaywallState.Step.Waiting) {
            scope.launch { checkPaid() }
        } else {
            if (nowMillis() - mainAt > 5000L) scope.launch { refreshMain() }
            if (nowMillis() - updateCheckedAt >= 6 * 3600 * 1000L) {
                scope.launch { checkUpdate() }
            }
            // The flag is cleared before launching, so a second return to the foreground cannot
            // start the same install twice.
            if (installAfterPermission && update.state == "ready") {
                installAfterPermission = false
                scope.launch { installUpdate() }
            }
        }
    }

    suspend fun refreshMain() {
        // The time is stamped before the request, so a failed or still-running fetch also blocks
        // another one for 5 s.
        mainAt = nowMillis()
        mainLoading = true
        val r = api("main")
        mainLoading = false
        if (!r.ok) return     // ошибка — оставляем последние данные
        val json = r.data as? JsonObject ?: return
        val m = MainInfo.parse(json)
        main = m
        texts = Texts(m.content)

        // This must run after texts is replaced, because the reminder wording comes from it.
        remindIfEnding()
        scope.launch { sendPaymentFailure() }
        scope.launch { syncPush() }
    }

    /** Не чаще раза в день — напоминание, если подписка скоро закончится. */
    private suspend fun remindIfEnding() {
        val trial = sub == SubKind.Trial
        // paid-дата считаем только если платный доступ ещё держит.
        val paidEnd =
            if (hasAccess) main?.subscription?.expiresAt ?: 0L else 0L
        // The end date is stored on every refresh, even when no reminder follows; it is 0 without
        // access.
        platform.rememberSubscriptionEnd(paidEnd, trial)
        val end = endingSoon ?: return
        val (y, m, d) = localDate(nowMillis() / 1000)
        val key = "$y-$m-$d"
        // Saving the day key before notifying means a failed notification is not retried until the
        // next local day.
        if (platform.loadPref("remind.day") == key) return
        platform.savePref("remind.day", key)
        val (title, body) = reminderTexts(texts, end, trial)
        runCatching { platform.notify(title, body) }
    }

    // ── Проверка обновлений ─────────────────────────────────────────────

    private var updateCheckedAt = 0L

    private suspend fun checkUpdate() {
        // The timestamp is taken before the request, so a failed check also waits six hours (6 *
        // 3600 * 1000 = 21,600,000 ms) before retrying.
        updateCheckedAt = nowMillis()
        val body = buildJsonObject { put("version", "1.1.30") }
        val json = corePost("/v1/update/check", body) ?: return
        val u = json["update"] as? JsonObject ?: return
        state = state.copy(update = UpdateState.parse(u))
    }

}
