package ru.veltero.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.Ic

class AppModel(
    val core: CoreApi,
    val platform: Platform,
    private val scope: CoroutineScope,
) {
    private val stack: SnapshotStateList<Screen> = mutableStateListOf()

    // ---------- payment paywall ----------

    // Opens the payment page in an in-app view and waits for its result.
    private var payView: Job? = null
    private fun openPayView(url: String) {
        if (payView?.isActive == true) return
        paywall = paywall?.copy(viewOpen = true, viewFailed = false, message = "")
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
                    paywall = paywall?.copy(paid = true)
                    checkPaid()
                }
                PayResult.Fail -> {
                    // Explicit cancel/failure from the page: return to payment choice without waiting.
                    payPoll?.cancel()
                    paywall = paywall?.copy(
                        step = PaywallState.Step.Choose,
                        message = texts.get("pay.failed"),
                    )
                }
                // Closed without a verdict: check once now and leave further checks to polling.
                PayResult.Closed -> checkPaid()
                PayResult.Unavailable -> {
                    val opened = platform.openUrl(url)
                    if (!opened) reportPaymentFailure("viewer")
                    // Falls back to the external browser. viewFailed is set only if that also
                    // fails, and it sends reopenPayment to the browser path.
                    paywall = paywall?.copy(inBrowser = true, viewFailed = !opened)
                }
                PayResult.LoadFailed, PayResult.HttpError, PayResult.LoadTimeout -> {
                    val reason = when (result) {
                        PayResult.LoadTimeout -> "timeout"
                        PayResult.HttpError -> "http"
                        else -> "network"
                    }
                    reportPaymentFailure(reason)
                    paywall = paywall?.copy(message = texts.get("pay.loadFailed"))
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

    private var sendingPaymentFailure = false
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
            if (!platform.openUrl(pw.url)) paywall = paywall?.copy(viewFailed = true)
        } else {
            openPayView(pw.url)
        }
    }

    // Opens the payment link in the browser.
    fun openPaymentInBrowser() {
        val url = paywall?.url ?: return
        if (!platform.openUrl(url)) paywall = paywall?.copy(viewFailed = true)
    }

    // Copies the payment link.
    fun copyPaymentLink() {
        val url = paywall?.url ?: return
        platform.copy(url)
        showToast(texts.get("toasts.linkCopied"), Ic.copy)
    }

    // ---------- payment polling (tiered: frequent only at first, then rare verification) ----------
    private var payBase = 0L
    private var payPoll: Job? = null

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
}
