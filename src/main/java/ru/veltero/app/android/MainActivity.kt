/*
 * Hosts the Compose client on Android and turns two system prompts, VPN consent and the
 * notification permission, into suspend functions that the model layer can await. Each prompt
 * stores a CompletableDeferred in a field, launches an activity-result contract, and the
 * registered callback completes and clears that deferred. onCreate starts the core before AppModel
 * is built, and a LaunchedEffect starts the model and then replays any paywall or push request
 * that arrived before the model existed. Later intents reach the model directly through
 * onNewIntent, and back handling, theme background and insets are derived from model state on each
 * recomposition.
 */
package ru.veltero.app.android

import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CompletableDeferred
import ru.veltero.app.AndroidPlatform
import ru.veltero.app.AppModel
import ru.veltero.app.Tab
import ru.veltero.app.ThemePref
import ru.veltero.app.ui.VelteroApp
import ru.veltero.app.ui.TopStrip

/**
 * Android-обёртка Compose-клиента. Нативно здесь только модалка-консент VPN, runtime-разрешение
 * уведомлений и state-holder [AppModel].
 */
class MainActivity : ComponentActivity() {
    /**
     * Only one consent request is pending at a time; a newer request cancels the older deferred,
     * so its awaiter gets a CancellationException instead of hanging.
     */
    private var consent: CompletableDeferred<Boolean>? = null
    private var notifyAnswer: CompletableDeferred<Boolean>? = null
    // Пуш/диплинк, пришедшие до инициализации модели (холодный старт): пробросим в openFromPush,
    // когда AppModel поднимется. В бэкграунде модель жива — onNewIntent применит сразу.
    private var modelRef: AppModel? = null
    /**
     * Holds the push target and URL until the model exists; the LaunchedEffect consumes it once
     * and clears it.
     */
    private var pushOnStart: Pair<String, String>? = null

    /**
     * RESULT_OK maps to true and anything else, including a dismissed dialog, maps to false;
     * clearing the field makes a late or repeated callback a no-op.
     */
    private val vpnConsent = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { r -> consent?.complete(r.resultCode == RESULT_OK); consent = null }

    /** Системная модалка «разрешить VPN», если разрешение ещё не выдано; резолвится OK/Cancel. */
    private suspend fun askVpn(): Boolean {
        // VpnService.prepare returns null when this app already holds VPN permission, so no dialog
        // is needed.
        val intent = VpnService.prepare(this) ?: return true   // уже выдано
        val d = CompletableDeferred<Boolean>()
        consent?.cancel(); consent = d
        // If the launch throws, return false at once rather than await a deferred that no callback
        // would ever complete.
        if (runCatching { vpnConsent.launch(intent) }.isFailure) return false
        return d.await()
    }

    private val notifyPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> notifyAnswer?.complete(granted); notifyAnswer = null }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge через API.
        enableEdgeToEdge(SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        // Поднять ядро до создания модели.
        CoreNative.ensureStarted(this)
        val platform = AndroidPlatform(this)
        // Runtime-запрос POST_NOTIFICATIONS.
        platform.askNotifications = ::askNotifications
        handleOpen(intent)
        setContent {
            val scope = rememberCoroutineScope()
            // remember keeps a single AppModel across recompositions, and modelRef exposes it to
            // handleOpen and onResume, which run outside composition.
            val model = remember { AppModel(AndroidCoreApi(::askVpn), platform, scope).also { modelRef = it } }
            LaunchedEffect(Unit) {
                model.start()
                // Each pending request is cleared before it is forwarded, so it is applied only
                // once.
                if (openPayOnStart) { openPayOnStart = false; model.openPaywallWhenReady() }
                pushOnStart?.let { pushOnStart = null; model.openFromPush(it.first, it.second) }
            }
            // Системный Back изнутри навигационной машины: сначала шит/стек, на вкладке — домой.
            val backEnabled = model.dialog != null || model.faq != null || model.paywall != null || model.stack.isNotEmpty() || model.tab != Tab.Home
            // With a dialog, FAQ, paywall or stack entry open, back pops it; otherwise only a
            // non-Home tab enabled the handler, so it switches to Home. On Home with nothing open,
            // the handler is disabled and the system handles back.
            BackHandler(enabled = backEnabled) {
                if (model.dialog == null && model.faq == null && model.paywall == null && model.stack.isEmpty()) model.selectTab(Tab.Home)
                else model.back()
            }
            // Верх = статус-бар минус полоса приложения (не меньше нуля), низ = nav-bar ∪ IME.
            val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
            val bottomInset = WindowInsets.navigationBars
                .union(WindowInsets.ime)
                .asPaddingValues().calculateBottomPadding()
            val dark = when (model.theme) {
                ThemePref.Auto -> platform.systemDark()
                ThemePref.Dark -> true
                ThemePref.Light -> false
            }
            // Worked example: with a 40dp status bar and a 24dp TopStrip, the top padding is 16dp;
            // if TopStrip is taller than the status bar, the padding is 0.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(if (dark) 0xFF0B0B0B else 0xFFF3F3F1))
                    .padding(top = (topInset - TopStrip).coerceAtLeast(0.dp), bottom = bottomInset),
            ) {
                VelteroApp(model)
            }
        }
    }

    /** Тап по пушу / открытие paywall → действие в модель. */
    private fun handleOpen(intent: Intent?) {
        if (intent?.getStringExtra("ru.veltero.v2.open") == "pay") {
            // The extra is removed so that handling the same intent again does not reopen the
            // paywall.
            intent.removeExtra("ru.veltero.v2.open")
            val m = modelRef
            if (m != null) m.openPaywallWhenReady() else openPayOnStart = true
            return
        }
        intent?.getStringExtra("open")?.let { tgt ->
            val url = intent.getStringExtra("url").orEmpty()
            intent.removeExtra("open")
            val m = modelRef
            if (m != null) m.openFromPush(tgt, url) else pushOnStart = tgt to url
        }
    }

    /**
     * Set by handleOpen when onCreate runs before the model exists, and read once by the
     * LaunchedEffect.
     */
    private var openPayOnStart = false

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleOpen(intent) }

    private suspend fun askNotifications(): Boolean {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so the request is reported
        // as granted.
        if (Build.VERSION.SDK_INT < 33) return true
        val d = CompletableDeferred<Boolean>()
        notifyAnswer?.cancel(); notifyAnswer = d
        if (runCatching { notifyPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS) }.isFailure) return false
        return d.await()
    }

    /**
     * Does nothing until the model has been created.
     */
    override fun onResume() { super.onResume(); modelRef?.onForeground() }
}
