package ru.veltero.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.veltero.app.core.AndroidAppItem
import ru.veltero.app.core.ApiResult
import ru.veltero.app.core.ChatMessage
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreRefused
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.CoreUnavailable
import ru.veltero.app.core.MainInfo
import ru.veltero.app.core.Plan
import ru.veltero.app.core.ServiceItem
import ru.veltero.app.core.Tunnel
import ru.veltero.app.core.UpdateState
import ru.veltero.app.core.parseMessages
import ru.veltero.app.core.str
import ru.veltero.app.ui.Ic

fun normDomain(s: String): String = s.trim().lowercase().replace(reScheme, "").removePrefix("www.")
                    .split('/', '?', '#', ':')[0]

fun isDomain(s: String): Boolean {
    if (reDomain.matches(s) || reRF.matches(s)) return true
    // Otherwise any string with a dot, no whitespace and at most 253 characters passes.
    if (!s.contains('.') || s.any { it.isWhitespace() }) return false
    return s.length <= 253
}

// Порог «скоро кончится», в секундах.
const val ENDING_SOON_SEC = 3L * 86_400L
const val ENDING_SOON_TRIAL_SEC = 24L * 3_600L

// Для пробного периода порог короче.
fun endingSoonSec(trial: Boolean): Long = if (trial) ENDING_SOON_TRIAL_SEC else ENDING_SOON_SEC

// Кулдаун смены сервера — чтоб не долбить спам на одном кнопкой.
private const val CHANGE_GAP_MS = 30_000L

private const val UPDATE_EVERY_MS = 6 * 3_600_000L

const val REMIND_DAY_PREF = "remind.day"

private const val PAY_OK_URL = "https://pay.shop.example/ok"
private const val PAY_FAIL_URL = "https://pay.shop.example/fail"

private val reRF = Regex("^([a-zа-я0-9-]+\\.)+(рф|xn--p1ai)$")
private val reDomain = Regex("^([a-z0-9-]+\\.)+[a-z]{2,}$")
private val reScheme = Regex("^[a-z]+://")

/** The observable state of the whole app + all the logic. No UI here. */
class AppModel(
    private val core: CoreApi,
    val platform: Platform,
    private val scope: CoroutineScope
) {
    private var chatPoll: Job? = null
    private var installing = false
    private var payBase = 0L
    private var payPoll: Job? = null
    private var payView: Job? = null
    private var pushCheckedAt = 0L
    private var sendingPaymentFailure = false
    private var toastSeq = 0L
    private var updateCheckedAt = 0L

    // ---- reactive state ----
    var link by mutableStateOf<CoreLink>(CoreLink.Connecting)
        private set
    var state by mutableStateOf(CoreState())
        private set
    var main by mutableStateOf<MainInfo?>(null)
        private set
    var mainLoading by mutableStateOf(false)
        private set
    var texts by mutableStateOf(Texts())
        private set

    var tab by mutableStateOf(Tab.Home)
    /**
     * The top of this list is the current screen. back() pops it, and selectTab() clears it.
     */
    val stack = mutableStateListOf<Screen>()
    var faq by mutableStateOf<FaqItem?>(null)
    var dialog by mutableStateOf<Dialog?>(null)
    /** Paywall shown over everything; null when hidden. */
    var paywall by mutableStateOf<PaywallState?>(null)
        private set
    var toast by mutableStateOf<Toast?>(null)
        private set
    var theme by mutableStateOf(ThemePref.Auto)
        private set

    var changingServer by mutableStateOf(false)
        private set
    /** A power toggle is in progress. */
    var powerBusy by mutableStateOf(false)
        private set
    /** When the "you are connected" flash started. */
    var connectedFlashAt by mutableStateOf(0L)
        private set

    /** Support chat history. */
    val chat = mutableStateListOf<ChatMessage>()
    var chatLoaded by mutableStateOf(false)
        private set
    var chatSending by mutableStateOf(false)
        private set

    /** Log sending is under way. */
    var logsSending by mutableStateOf(false)
        private set

    /** Transfer state of the support-chat attachment. */
    var transfer by mutableStateOf(TransferState())

    /** Collected log lines. */
    var logs by mutableStateOf<List<String>?>(null)
        private set

    /** An update was just requested. */
    var updateRequested by mutableStateOf(false)
        private set
    /** Quitting for the update is under way. */
    var updateQuitting by mutableStateOf(false)
        private set

    /** Site error text; empty when there is none. */
    var siteError by mutableStateOf("")
        private set

    // ---- computed ----

    val update: UpdateState get() = state.update

    /** Subscription classification for the UI — which text to show and where to lead. */
    val sub: SubKind get() {
        val m = main ?: return SubKind.None
        val s = m.subscription
        // A missing status becomes empty, so the "trial" checks fail; lowercasing makes them
        // case-insensitive.
        val status = s?.status?.lowercase().orEmpty()
        // An expiry of zero or less means no end date
        val loopActive = s?.active == true && (s.expiresAt <= 0 || s.expiresAt > nowMillis() / 1000)
        // Order matters: an active trial must match before plain Active, and an offered trial wins
        // over TrialEnded.
        return when {
            loopActive && status.startsWith("trial") -> SubKind.Trial
            loopActive -> SubKind.Active
            m.trialAvailable -> SubKind.TrialAvailable
            status.startsWith("trial") -> SubKind.TrialEnded
            else -> SubKind.None
        }
    }

    /** Subscription active -> access. A trial counts. */
    val hasAccess: Boolean get() = sub == SubKind.Active || sub == SubKind.Trial

    val subKnown: Boolean get() = main != null

    /**
     * Until main info arrives, the trial length shows as 3 days.
     */
    val trialText get() = fmtDays(main?.trialDays ?: 3)

    /** Whole days left until the subscription expires, rounded up. */
    val daysLeft: Int get() {
        // With no info or no subscription this reads as 0, which yields 0 days.
        val expiresAt = main?.subscription?.expiresAt ?: 0L
        if (expiresAt <= 0) return 0
        val left = expiresAt - nowMillis() / 1000
        if (left <= 0) return 0
        // Integer ceiling division by 86400 seconds: 1 s left gives 1 day, 86400 s gives 1, 86401
        // s gives 2.
        return ((left + 86399) / 86400).toInt()
    }

    /** Seconds left when access is about to end, otherwise null. */
    val endingSoon: Long? get() {
        if (!hasAccess) return null
        val expiresAt = main?.subscription?.expiresAt ?: 0L
        if (expiresAt <= 0) return null
        val left = expiresAt - nowMillis() / 1000
        // Only a positive remainder counts, and the threshold differs between a trial and a paid
        // subscription.
        return if (left >= 1 && left <= endingSoonSec(sub == SubKind.Trial)) left else null
    }

    fun start() {
        // A missing or unknown saved value falls back to Auto.
        theme = when (platform.loadPref("theme")) {
            "light" -> ThemePref.Light
            "dark" -> ThemePref.Dark
            else -> ThemePref.Auto
        }
        scope.launch { stateLoop() }            // core state relay
        scope.launch {                          // main info — every 5 s until loaded, then every minute
            while (isActive) {
                if (link == CoreLink.Ok) refreshMain()
                // The delay runs whether or not the link is ok, so the loop never spins while
                // disconnected.
                delay(if (main == null) 5_000 else 60_000)
            }
        }
        scope.launch {                          // auto-update — checked at most every 6 h while the link is ok
            while (isActive) {
                // Waiting first means the earliest check runs a minute after start. With
                // updateCheckedAt still 0 the 6 h (21 600 000 ms) gap is already met then.
                delay(60_000)
                if (link == CoreLink.Ok &&
                    nowMillis() - updateCheckedAt >= UPDATE_EVERY_MS) checkUpdate()
            }
        }
    }

    /**
     * Conflated, so several retryCore calls made before the loop waits leave only one pending
     * wake, and trySend never suspends.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    private suspend fun stateLoop() {
        var seq: Long? = null
        var failures = 0
        var firstLink = true
        while (scope.isActive) {
            try {
                val s = core.state(seq)
                applyState(s)
                seq = s.seq
                failures = 0
                if (link != CoreLink.Ok) {
                    link = CoreLink.Ok
                    // Fires only on the first successful connection, not after reconnects.
                    if (firstLink) {
                        firstLink = false
                        // Первое подключение: подтягиваем данные главного экрана и проверяем обновление.
                        scope.launch { refreshMain(); checkUpdate() }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation has to be rethrown, or the generic catch below would swallow it and
                // the loop would keep polling after the scope is cancelled.
                throw e
            } catch (e: CoreUnavailable) {
                link = CoreLink.Down(e.reason)
                // Waits up to 2 seconds, or less if retryCore sends a wake.
                withTimeoutOrNull(2_000) { wake.receive() }
            } catch (_: Exception) {
                // Other errors mark the link down only after three failures in a row; any
                // successful poll resets the count.
                if (++failures >= 3) link = CoreLink.Down(CoreUnavailable.Reason.NotRunning)
                withTimeoutOrNull(2_000) { wake.receive() }
            }
        }
    }

    private fun applyState(s: CoreState) {
        // The previous state is kept so that changes are detected by comparing old with new.
        val was = state
        // Туннель только что поднялся (connecting -> on) — запоминаем момент.
        if (was.tunnel == Tunnel.Connecting && s.tunnel == Tunnel.On) connectedFlashAt = nowMillis()
        // API ядра только что стало доступно
        val becameSub = s.apiOk && !was.apiOk && s.errorCode != "no_subscription"
        // флаг стал «подписки нет»
        val becameNoSub = s.errorCode == "no_subscription"
        if (becameSub || becameNoSub) scope.launch { refreshMain() }
        state = s

        // Запрошенное обновление скачано — устанавливаем.
        if (updateRequested && s.update.state == "ready" && was.update.state != "ready") {
            scope.launch { installUpdate() }
        }
        // Обновление завершилось ошибкой — снимаем запрос.
        if (s.update.state == "error" && was.update.state != "error") updateRequested = false
    }

    fun retryCore() { wake.trySend(Unit) }

    internal suspend fun api(cmd: String, args: JsonObject = JsonObject(emptyMap())): ApiResult =
        try {
            core.api(cmd, args)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any failure other than cancellation becomes a failed result instead of an exception.
            ApiResult(false, null, "core", "")
        }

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
            if (nowMillis() - updateCheckedAt >= UPDATE_EVERY_MS) {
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
        if (platform.loadPref(REMIND_DAY_PREF) == key) return
        platform.savePref(REMIND_DAY_PREF, key)
        val (title, body) = reminderTexts(texts, end, trial)
        runCatching { platform.notify(title, body) }
    }

    // ── Проверка обновлений ─────────────────────────────────────────────

    private suspend fun checkUpdate() {
        // The timestamp is taken before the request, so a failed check also waits six hours (6 *
        // 3600 * 1000 = 21,600,000 ms) before retrying.
        updateCheckedAt = nowMillis()
        val body = buildJsonObject { put("version", BuildInfo.VERSION) }
        val json = corePost("/v1/update/check", body) ?: return
        val u = json["update"] as? JsonObject ?: return
        state = state.copy(update = UpdateState.parse(u))
    }

    // POST to the core and return its JSON reply, or null if the call failed.
    private suspend fun corePost(path: String, body: JsonObject = JsonObject(emptyMap())): JsonObject? =
        try { core.post(path, body) as? JsonObject } catch (e: CancellationException) { throw e } catch (e: Exception) { null }

    fun openUpdate() { if (update.available) dialog = Dialog.Update }

    val tunnelLive: Boolean get() = connectPending || state.tunnel == Tunnel.On || state.tunnel == Tunnel.Connecting
    /**
     * An explicit wantOn decides; when it is null, any tunnel state other than Off asks before
     * quitting.
     */
    val quitAsks: Boolean get() = tunnelLive || (state.wantOn ?: (state.tunnel != Tunnel.Off))

    fun requestQuit() {
        if (quitAsks) dialog = Dialog.Quit else platform.quit()
    }

    // Confirmed quit: mark the connect as cancelled, wait (bounded) for the core to quit,
    // then quit the platform.
    fun confirmQuit() {
        dialog = null
        // This makes startingVpn false while the quit is pending.
        connectCancelled = true
        scope.launch {
            // runCatching and the 8 s timeout guarantee platform.quit runs even if the core call
            // throws or never returns.
            runCatching { withTimeoutOrNull(8_000) { awaitCoreQuit(core, "/v1/quit") } }
            platform.quit()
        }
    }

    // Отключение ядра после подтверждения выхода.
    private suspend fun awaitCoreQuit(core: CoreApi, path: String): JsonObject {
        core.disconnect()
        return core.post(path)
    }

    fun startUpdate() {
        dialog = null
        val u = update
        if (!u.available) return
        if (!u.auto) {
            if (!platform.openUrl(u.url)) showToast(texts.get("update.noLink"), Ic.info)
            return
        }
        // updateQuitting also blocks new requests during the 1.5 s delay before the app quits.
        if (u.state == "downloading" || u.state == "installing" || updateQuitting) return
        updateRequested = true
        scope.launch {
            // An already downloaded update is installed without downloading again.
            if (update.state == "ready") { installUpdate(); return@launch }
            val r = corePost("/v1/update/download")
            if (r == null) { updateRequested = false; showToast(texts.get("update.errNetwork"), Ic.info); return@launch }
            // Only an explicit "false" counts as failure; a reply without "ok" is treated as
            // success, and any "update" object is still applied.
            if ((r["ok"] as? JsonPrimitive)?.content == "false") {
                updateRequested = false
                showToast(r.str("message").ifEmpty { texts.get("update.errGeneric") }, Ic.info)
            }
            (r["update"] as? JsonObject)?.let { applyUpdate(UpdateState.parse(it)) }
        }
    }

    private fun applyUpdate(u: UpdateState) {
        val was = state.update.state
        state = state.copy(update = u)
        // Install fires once, on the transition into "ready", and only after the user asked for
        // it.
        if (updateRequested && u.state == "ready" && was != "ready") {
            scope.launch { installUpdate() }
        }
    }

    private suspend fun installUpdate() {
        // Guards against a second install launched from applyUpdate and startUpdate; both run on
        // the Main dispatcher.
        if (installing) return
        installing = true
        try {
            // Cleared first so a later "ready" state cannot launch another install.
            updateRequested = false
            val r = corePost("/v1/update/install")
            if (r == null || (r["ok"] as? JsonPrimitive)?.content == "false") {
                showToast(r?.str("message")?.ifEmpty { null } ?: texts.get("update.errGeneric"), Ic.info)
                return
            }
            // Falls back to the current update state when the reply has no "update" object.
            val installed = (r["update"] as? JsonObject)?.let { UpdateState.parse(it) } ?: update
            if (platform.coreInstallsUpdates) {
                updateQuitting = true
                delay(1500)
                platform.quit()
                return
            }
            when (platform.installPackage(installed.file)) {
                "ok" -> Unit
                "permission" -> dialog = Dialog.InstallPermission
                else -> showToast(texts.get("update.errInstall"), Ic.info)
            }
        } finally {
            // Reset on every exit, including early returns, so a failed install can be retried.
            installing = false
        }
    }

    fun openInstallPermission() {
        dialog = null
        installAfterPermission = true
        if (!platform.openInstallPermission()) showToast(texts.get("update.errInstall"), Ic.info)
    }

    // True while a VPN connect is in flight.
    var connectPending by mutableStateOf(false)
        private set
    private var connectCancelled by mutableStateOf(false)
    // A connect is pending and was not cancelled.
    val startingVpn: Boolean get() = connectPending && !connectCancelled

    private var lastChangeAt: Long = 0L

    /**
     * Главная кнопка питания.
     * Пока идёт подключение, повторный тап отменяет его быстрым disconnect.
     * Пейволл открываем только при known-sub и отсутствии доступа
     * (доступ есть — подключаем; trial доступен — диалог trial; иначе — paywall).
     */
    fun power() {
        if (connectPending || state.tunnel == Tunnel.Connecting) {
            // Повторный тап во время Connect отменяет подключение. Состояние сразу становится Off,
            // не дожидаясь ответа ядра. connectCancelled не даёт позднему ответу connect
            // перезаписать состояние.
            if (connectCancelled && connectPending) return
            // Set before the state switches to Off, so a connect answer that arrives later is
            // dropped by connectCall.
            connectCancelled = true
            state = state.copy(tunnel = Tunnel.Off)
            scope.launch {
                try { applyState(core.disconnect()) }
                catch (e: Throwable) { showToast(texts.get("toasts.failed"), Ic.info) }
            }
            return
        }
        // This check comes after the cancel branch, so a running connect can still be cancelled
        // while powerBusy is set.
        if (powerBusy) return
        // Ошибка no_subscription и доступа нет: не подключаем, открываем диалог trial или пейволл.
        if (state.tunnel == Tunnel.Error && state.errorCode == "no_subscription"
                && subKnown && !hasAccess) {
            when {
                sub == SubKind.TrialAvailable -> dialog = Dialog.Trial
                else -> openPaywall()
            }
            return
        }
        when (state.tunnel) {
            Tunnel.On, Tunnel.Connecting -> coreCall { core.disconnect() }
            else -> when {
                hasAccess -> connectCall()
                !subKnown -> connectCall() // статус не подгрузился — пусть ядро решит (fail-open)
                sub == SubKind.TrialAvailable -> dialog = Dialog.Trial
                else -> openPaywall()
            }
        }
    }

    /** Подключение. Если за время ожидания его отменили, ответ ядра не применяется. */
    private fun connectCall() {
        connectPending = true
        connectCancelled = false
        coreCall {
            try {
                val r = core.connect()
                // If the user cancelled while connect was running, the current state (already Off)
                // is kept instead of the late core result.
                if (connectCancelled) state else r
            } finally {
                // Cleared even when connect throws, so the next tap is not taken as a cancel.
                connectPending = false
            }
        }
    }

    private fun coreCall(block: suspend () -> CoreState) {
        powerBusy = true
        scope.launch {
            try { applyState(block()) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // Only a CoreRefused message is shown. Any other failure gets the generic text.
                val msg = (e as? CoreRefused)?.message.orEmpty()
                showToast(msg.ifEmpty { texts.get("toasts.failed") }, Ic.info)
            }
            finally { powerBusy = false }
        }
    }

    /** Запуск триала: start_trial на сервере, обновление данных, переход на главную и подключение. */
    fun confirmTrial() {
        dialog = null
        scope.launch {
            val r = api("start_trial")
            if (!r.ok) {
                showToast(r.message.ifEmpty { texts.get("toasts.failed") }, Ic.info)
                return@launch
            }
            refreshMain()
            showToast(texts.get("toasts.trialStarted"), Ic.gift)
            stack.clear()
            tab = Tab.Home
            connectCall()
        }
    }

    /** Смена сервера. Кулдаун 30 с. */
    fun changeServer() {
        if (changingServer) return
        val since = nowMillis() - lastChangeAt
        if (since < CHANGE_GAP_MS) {
            // Rounds up to whole seconds. For example, since = 12_345 gives (30_000 + 999 -
            // 12_345) / 1000 = 18.
            val left = (CHANGE_GAP_MS + 999 - since) / 1000
            showToast(texts.fmt("toasts.changeWait", "s" to left.toString()), Ic.info)
            return
        }
        changingServer = true
        scope.launch {
            val startedAt = nowMillis()
            var err: String? = null
            var ok = true
            try {
                applyState(core.changeServer())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ok = false
                err = (e as? CoreRefused)?.message
            }
            val elapsed = nowMillis() - startedAt
            // For example, if the core answers in 200 ms, this waits another 700 ms.
            if (elapsed < 900) delay(900 - elapsed)   // состояние смены держим не меньше 900 мс
            changingServer = false
            // Set after the minimum hold, so the 30 s cooldown counts from when the change
            // finishes.
            if (ok) lastChangeAt = nowMillis()         // кулдаун — только при успехе
            if (!ok) showToast(err?.ifEmpty { texts.get("toasts.failed") } ?: texts.get("toasts.failed"), Ic.info)
            else if (state.tunnel == Tunnel.On) showToast(texts.get("toasts.serverChanged"), Ic.refresh)
        }
    }

    // Each change is applied to the local state first, then pushed to the core inside
    // a coroutine; failures are reported with a toast (and reverted for sites).

    // -- settings ------------------------------------------------------------

    fun setMode(m: Int) {
        // Selecting the current mode sends nothing to the core.
        if (m == state.mode) return
        state = state.copy(mode = m)
        scope.launch {
            runCatching { applyState(core.settings(mode = m)) }
                .onFailure { showToast(texts["toasts.failed"], Ic.info) }
        }
    }

    fun toggleService(id: String) {
        // An id missing from the list counts as off, so the toggle sends on = true. The local map
        // then changes nothing.
        val on = !(state.services.firstOrNull { it.id == id }?.on ?: false)
        state = state.copy(services = state.services.map { s -> if (s.id == id) s.copy(on = on) else s })
        scope.launch {
            runCatching { applyState(core.settings(services = mapOf(id to on))) }
                .onFailure { showToast(texts["toasts.failed"], Ic.info) }
        }
    }

    fun toggleAndroidApp(packageName: String) {
        val on = !(state.androidApps.firstOrNull { it.packageName == packageName }?.on ?: false)
        state = (
            state.copy(
                androidApps = state.androidApps.map { a ->
                    if (a.packageName == packageName) a.copy(on = on) else a
                },
            )
        )
        scope.launch {
            runCatching {
                applyState(core.settings(apps = mapOf(packageName to on)))
            }.onFailure { showToast(texts["toasts.failed"], Ic.info) }
        }
    }

    fun addSite(input: String): Boolean {
        val v = normDomain(input)
        siteError = when {
            !isDomain(v) -> texts["mode.errInvalid"]
            v in state.sites -> texts["mode.errDup"]
            else -> ""
        }
        if (siteError.isNotEmpty()) return false
        val was = state.sites
        // The new site goes to the front of the list.
        val next = listOf(v) + was
        state = state.copy(sites = next)
        scope.launch {
            runCatching { applyState(core.settings(sites = next)) }
                .onSuccess { showToast(texts["toasts.siteAdded"]) }
                .onFailure {
                    // On failure the site list goes back to the one captured before the add, so
                    // the rejected domain disappears.
                    state = state.copy(sites = was)
                    // A "bad_site" refusal is shown inline under the input, using the core's
                    // message when it has one. Any other failure only gets a toast.
                    if (it is CoreRefused && it.code == "bad_site") {
                        siteError = it.message ?: texts["mode.errInvalid"]
                    } else {
                        showToast(texts["toasts.failed"], Ic.info)
                    }
                }
        }
        // True means the input passed the local checks and was added optimistically. The core may
        // still refuse it later.
        return true
    }

    fun removeSite(d: String) {
        // Removing a domain that isn't listed still sends the unchanged list.
        val next = state.sites - d
        state = state.copy(sites = next)
        scope.launch {
            runCatching { applyState(core.settings(sites = next)) }
                .onFailure { showToast(texts["toasts.failed"], Ic.info) }
        }
    }

    /** clearSiteError сбрасывает ошибку добавления сайта. */
    fun clearSiteError() {
        siteError = ""
    }

    // ========================= Внешние ссылки =========================
    fun openTelegram() {
        val url = texts.link("telegram")
        // The toast is shown when no link is configured or the platform cannot open it.
        if (url == null || !platform.openUrl(url)) showToast(texts.get("toasts.noLink"), Ic.info)
    }

    fun openLink(name: String) {
        val url = texts.link(name)
        if (url == null || !platform.openUrl(url)) showToast(texts.get("toasts.noLink"), Ic.info)
    }

    // ========================= Буфер =========================
    fun copyId() {
        val id = state.shortId
        // With no id, nothing is copied and no toast is shown.
        if (id.isEmpty()) return
        platform.copy(id)
        showToast(texts.get("toasts.idCopied"), Ic.copy)
    }

    fun copyTransferCode() {
        val code = main?.transferCode ?: return
        platform.copy(code)
        showToast(texts.get("toasts.codeCopied"), Ic.copy)
    }

    // ========================= Paywall =========================
    /** Тарифы по возрастанию срока. */
    fun plans(): List<Plan> = (main?.plans ?: emptyList()).sortedBy { it.days }

    fun openPaywall() {
        val list = plans()
        // The default is the first plan lasting 85–95 days; otherwise it is the shortest, since
        // plans() sorts by days ascending.
        val def = list.firstOrNull { it.days in 85..95 } ?: list.firstOrNull()
        paywall = PaywallState(plan = def?.code.orEmpty())
        // Тарифов ещё нет — обновить данные и подставить тариф, если он так и не выбран.
        if (list.isEmpty()) {
            scope.launch {
                refreshMain()
                val again = plans()
                // Filled only while no plan is set, so a pick made during the refresh is kept; if
                // the paywall was closed, copy on null passes null and it stays closed.
                if (paywall?.plan.isNullOrEmpty()) {
                    val d = again.firstOrNull { it.days in 85..95 } ?: again.firstOrNull()
                    paywall = paywall?.copy(plan = d?.code.orEmpty())
                }
            }
        }
    }

    /** Ждём готовности до 20 с; если форма оплаты так и не открылась — открыть её на главной вкладке. */
    fun openPaywallWhenReady() {
        scope.launch {
            // The timeout result is ignored: the fallback check runs after readiness or after 20
            // s.
            withTimeoutOrNull(20_000) { awaitPaywallReady() }
            if (paywall == null) {
                stack.clear()
                tab = Tab.Home
                openPaywall()
            }
        }
    }

    // Ждём, пока появится main, проверяя каждые 500 мс.
    private suspend fun awaitPaywallReady() {
        // Never times out: waits until main is set or the coroutine is cancelled.
        while (main == null) {
            delay(500)
        }
    }

    /** Перезагрузить тарифы и заново выбрать тариф по умолчанию. */
    fun reloadPlans() {
        scope.launch {
            refreshMain()
            val again = plans()
            val d = again.firstOrNull { it.days in 85..95 } ?: again.firstOrNull()
            // A closed paywall stays closed, because copy on null yields null.
            paywall = paywall?.copy(plan = d?.code.orEmpty(), error = "")
        }
    }

    fun pickPlan(code: String) {
        paywall = paywall?.copy(plan = code, error = "")
    }

    fun closePaywall() {
        payView?.cancel()
        payPoll?.cancel()
        paywall = null
    }

    fun pay(method: String) {
        val pw = paywall ?: return
        // This blocks repeat payments while loading or waiting, and payment with no plan chosen.
        if (pw.step != PaywallState.Step.Choose || pw.plan.isEmpty()) return
        paywall = pw.copy(step = PaywallState.Step.Loading, error = "")
        scope.launch {
            val r = api("create_payment", buildJsonObject {
                put("plan", pw.plan)
                put("method", method)
            })
            // The link may come as a bare string or as an object with "url" or "payment_url".
            val urlFlag = when (val d = r.data) {
                is JsonPrimitive -> d.content
                is JsonObject -> str(d, "url").ifEmpty { str(d, "payment_url") }
                else -> ""
            }
            // Only an http-prefixed link counts as success; this also covers https.
            val ok = r.ok && urlFlag.startsWith("http")
            if (ok) {
                // The baseline is 0 when no subscription is active.
                val until = main?.subscription?.takeIf { it.active }?.expiresAt ?: 0L
                // This reads the current paywall rather than pw, because the state may have
                // changed during the request.
                paywall = (
                    paywall?.copy(
                        step = PaywallState.Step.Waiting,
                        url = urlFlag,
                        baseExpiry = until,
                        returnedOk = false,
                        browserFailed = false
                    )
                )
                watchPayment(until)
                openPayView(urlFlag)
            } else {
                // Failure is reported when the server answered ok without a usable link, or with
                // one of these server-side errors; other errors are only shown.
                if (r.ok || r.error in setOf("payments_unavailable", "core", "server_unreachable", "internal")) {
                    reportPaymentFailure("checkout_request")
                }
                val msg = when (r.error) {
                    "payments_unavailable" -> r.message.ifEmpty { texts.get("pay.unavailable") }
                    else -> r.message.ifEmpty { texts.get("toasts.failed") }
                }
                paywall = paywall?.copy(step = PaywallState.Step.Choose, error = msg)
            }
        }
    }

    /** Ссылки по приоритету: ссылка из текстов, затем запасная, без повторов. */
    private fun payUrls(link: String, def: String): List<String> =
        listOfNotNull(texts.link(link), def).distinct()

    // ---------- payment paywall ----------

    // Opens the payment page in an in-app view and waits for its result.
    private fun openPayView(url: String) {
        if (payView?.isActive == true) return
        paywall = paywall?.copy(viewOpen = true, viewFailed = false, error = "")
        payView = scope.launch {
            val result = try {
                platform.payInApp(
                    url,
                    texts.get("pay.title"),
                    payUrls("pay_ok", "https://pay.shop.example/ok"),
                    payUrls("pay_fail", "https://pay.shop.example/fail"),
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancelling payView, as checkPaid does on success, ends this
                // coroutine instead of being treated as Unavailable.
                throw e
            } catch (e: Exception) {
                PayResult.Unavailable
            }
            // Cleared before the step check so the flag is reset even when the step has already
            // changed.
            paywall = paywall?.copy(viewOpen = false)
            // Payment already succeeded or was cancelled from another path — nothing for the viewer to do.
            if (paywall?.step != PaywallState.Step.Waiting) return@launch
            when (result) {
                PayResult.Ok -> {
                    paywall = paywall?.copy(returnedOk = true)
                    checkPaid()
                }
                PayResult.Fail -> {
                    // Explicit cancel/failure from the page: return to payment choice without waiting.
                    payPoll?.cancel()
                    paywall = paywall?.copy(
                        step = PaywallState.Step.Choose,
                        error = texts.get("pay.failed"),
                    )
                }
                // Closed without a verdict: check once now and leave further checks to polling.
                PayResult.Closed -> checkPaid()
                PayResult.Unavailable -> {
                    val opened = platform.openUrl(url)
                    if (!opened) reportPaymentFailure("viewer")
                    // Falls back to the external browser. viewFailed is set only if that also
                    // fails, and it sends reopenPayment to the browser path.
                    paywall = paywall?.copy(viewFailed = !opened)
                }
                PayResult.LoadFailed, PayResult.HttpError, PayResult.LoadTimeout -> {
                    val reason = when (result) {
                        PayResult.LoadTimeout -> "timeout"
                        PayResult.HttpError -> "http"
                        else -> "network"
                    }
                    reportPaymentFailure(reason)
                    paywall = paywall?.copy(error = texts.get("pay.loadFailed"))
                }
            }
        }
    }

    // Saves the failure reason first, then tries to send it.
    private fun reportPaymentFailure(reason: String) {
        // Saved before sending so the reason survives a failed or interrupted send and can be
        // retried.
        platform.savePref("pendingPaymentFailure", reason)
        scope.launch { sendPaymentFailure() }
    }

    private suspend fun sendPaymentFailure() {
        // Only one send runs at a time. A report arriving meanwhile stays saved but is not sent by
        // this call.
        if (sendingPaymentFailure) return
        val reason = platform.loadPref("pendingPaymentFailure")?.takeIf { it.isNotEmpty() } ?: return
        sendingPaymentFailure = true
        try {
            val result = api("payment_page_failure", buildJsonObject { put("reason", reason) })
            // Cleared only if the saved reason is still the one just sent, so a newer failure
            // saved during the call is kept for a later send.
            if (result.ok && platform.loadPref("pendingPaymentFailure") == reason) {
                platform.savePref("pendingPaymentFailure", "")
            }
        } finally {
            sendingPaymentFailure = false
        }
    }

    // Reopens the payment view, or the browser if the view failed.
    fun reopenPayment() {
        val pw = paywall ?: return
        if (!pw.viewOpen) reportPaymentFailure("reopen")
        if (pw.viewFailed) {
            if (!platform.openUrl(pw.url)) paywall = paywall?.copy(browserFailed = true)
        } else {
            openPayView(pw.url)
        }
    }

    // Opens the payment link in the browser.
    fun openPaymentInBrowser() {
        val url = paywall?.url ?: return
        if (!platform.openUrl(url)) paywall = paywall?.copy(browserFailed = true)
    }

    // Copies the payment link.
    fun copyPaymentLink() {
        val url = paywall?.url ?: return
        platform.copy(url)
        showToast(texts.get("toasts.linkCopied"), Ic.copy)
    }

    // ---------- payment polling (tiered: frequent only at first, then rare verification) ----------

    private fun watchPayment(base: Long) {
        // A single poller runs at a time, and payBase is replaced by the new base.
        payPoll?.cancel()
        payBase = base
        payPoll = scope.launch {
            val start = nowMillis()
            while (isActive) {
                if (paywall?.step != PaywallState.Step.Waiting) return@launch
                val elapsed = nowMillis() - start
                if (elapsed > 30 * 60_000L) return@launch // stop after 30 minutes
                // E.g. polls every 4 s for the first 3 minutes (about 45 checks), every 15 s until
                // 10 minutes, then every minute until 30 minutes.
                val interval = when {
                    elapsed < 3 * 60_000L -> 4_000L
                    elapsed < 10 * 60_000L -> 15_000L
                    else -> 60_000L
                }
                delay(interval)
                checkPaid()
            }
        }
    }

    private suspend fun checkPaid() {
        if (paywall?.step != PaywallState.Step.Waiting) return
        refreshMain()
        val active = main?.subscription?.takeIf { it.active && !it.status.lowercase().startsWith("trial") }
        // Only a non-trial subscription expiring after payBase counts, so a subscription that
        // existed before watching started is not taken as this payment.
        if (active != null && active.expiresAt > payBase) {
            payView?.cancel() // the page's success and state polling both normally reach this state.
            paywall = paywall?.copy(step = PaywallState.Step.Success, viewOpen = false)
        }
    }

    // "Done" on the success screen: close the paywall and connect if the tunnel is off.
    fun paySuccessDone() {
        paywall = null
        showToast(texts.get("toasts.subPaid"), Ic.check)
        val t = state.tunnel
        // A tunnel that is connecting or connected is left alone.
        if (t == Tunnel.Off || t == Tunnel.Error) coreCall { core.connect() }
    }

    // ---------- transfer ----------
    fun openTransfer() {
        transfer = TransferState()
        stack.add(Screen.Transfer)
    }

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
        transfer = transfer.copy(busy = true)
        scope.launch {
            val r = api("transfer_request", buildJsonObject { put("from", id) })
            if (r.ok) transfer = transfer.copy(step = 2, code = "", error = "", busy = false)
            else transfer = transfer.copy(error = if (r.message.isNotEmpty()) r.message else texts.get("transfer.errGeneric"), busy = false)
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
        transfer = transfer.copy(code = digits, error = "", busy = true)
        scope.launch {
            val r = api("transfer_confirm", buildJsonObject { put("from", transfer.from); put("code", digits) })
            if (!r.ok) transfer = transfer.copy(error = if (r.message.isNotEmpty()) r.message else texts.get("transfer.errGeneric"), busy = false)
            else { transfer = TransferState(); stack.clear(); tab = Tab.Settings; refreshMain(); showToast(texts.get("transfer.done"), Ic.check) }
        }
    }

    var chatOpeningIndex = 0
        private set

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

    var themePref: ThemePref
        get() = theme
        set(t) {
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

    // Клиент шлёт только текст сообщения.
    /**
     * Same method as sendLogRequest, but the body has no kind field.
     */
    private suspend fun sendRequest(t: String): ApiResult = api(
        "send_message",
        buildJsonObject { put("text", t) },
    )

    // ---- push -----------------------------------------------------------------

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

    // Диагностические логи ядра; если получить их не удалось — пустой список.
    private suspend fun loadLogs(): List<String> = try {
        core.logs()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }

    fun copyLogs() {
        platform.copy(logs.orEmpty().joinToString("\n"))
        showToast(texts["logs.copied"], Ic.copy)
    }

    // Логи уходят тем же методом send_message, с пометкой kind=logs.
    private suspend fun sendLogRequest(header: String, tail: String): ApiResult = api(
        "send_message",
        buildJsonObject {
            // Header and tail are joined with no separator; any line break must already be in one
            // of them.
            put("text", header + tail)
            // This field is the only difference from the body sendRequest builds.
            put("kind", "logs")
        },
    )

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
