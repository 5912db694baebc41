package ru.veltero.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.veltero.app.core.ChatMessage
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.MainInfo
import ru.veltero.app.core.UpdateState

/** The observable state of the whole app + all the logic. No UI here. */
class AppModel(
    private val core: CoreApi,
    val platform: Platform,
    private val scope: CoroutineScope
) {
    private var chatOpeningIndex = 0
    private var chatPoll: Job? = null
    private var installAfterPermission = false
    private var installing = false
    private var lastChangeAt = 0L
    private var mainAt = 0L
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

    /** Wake-up signal for waiting loops. */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    var connectPending by mutableStateOf(false)
        private set

    internal var connectCancelled by mutableStateOf(false)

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
                    nowMillis() - updateCheckedAt >= 21_600_000L) checkUpdate()
            }
        }
    }
}
