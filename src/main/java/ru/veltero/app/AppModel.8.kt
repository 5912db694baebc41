package ru.veltero.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.veltero.app.core.Plan
import ru.veltero.app.core.str
import ru.veltero.app.ui.Ic

class AppModel(private val platform: Platform, private val scope: CoroutineScope) {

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
        setPaywall(PaywallState(plan = def?.code.orEmpty()))
        // Тарифов ещё нет — обновить данные и подставить тариф, если он так и не выбран.
        if (list.isEmpty()) {
            scope.launch {
                refreshMain()
                val again = plans()
                // Filled only while no plan is set, so a pick made during the refresh is kept; if
                // the paywall was closed, copy on null passes null and it stays closed.
                if (paywall?.plan.isNullOrEmpty()) {
                    val d = again.firstOrNull { it.days in 85..95 } ?: again.firstOrNull()
                    setPaywall(paywall?.copy(plan = d?.code.orEmpty()))
                }
            }
        }
    }

    private var payPoll: Job? = null
    private var payView: Job? = null

    /** Ждём готовности до 20 с; если форма оплаты так и не открылась — открыть её на главной вкладке. */
    fun openPaywallWhenReady() {
        scope.launch {
            // The timeout result is ignored: the fallback check runs after readiness or after 20
            // s.
            withTimeoutOrNull(20_000) { awaitPaywallReady() }
            if (paywall == null) {
                stack.clear()
                setTab(Tab.Home)
                openPaywall()
            }
        }
    }

    /** Перезагрузить тарифы и заново выбрать тариф по умолчанию. */
    fun reloadPlans() {
        scope.launch {
            refreshMain()
            val again = plans()
            val d = again.firstOrNull { it.days in 85..95 } ?: again.firstOrNull()
            // A closed paywall stays closed, because copy on null yields null.
            setPaywall(paywall?.copy(plan = d?.code.orEmpty(), error = ""))
        }
    }

    fun pickPlan(code: String) {
        setPaywall(paywall?.copy(plan = code, error = ""))
    }

    fun closePaywall() {
        payView?.cancel()
        payPoll?.cancel()
        setPaywall(null)
    }

    fun pay(method: String) {
        val pw = paywall ?: return
        // This blocks repeat payments while loading or waiting, and payment with no plan chosen.
        if (pw.step != PaywallState.Step.Choose || pw.plan.isEmpty()) return
        setPaywall(pw.copy(step = PaywallState.Step.Loading, error = ""))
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
                setPaywall(
                    paywall?.copy(
                        step = PaywallState.Step.Waiting,
                        paymentUrl = urlFlag,
                        payUntil = until,
                        checking = false,
                        paid = false,
                        failed = false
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
                setPaywall(paywall?.copy(step = PaywallState.Step.Choose, error = msg))
            }
        }
    }

    /** Ссылки по приоритету: ссылка из текстов, затем запасная, без повторов. */
    private fun payUrls(link: String, def: String): List<String> =
        listOfNotNull(texts.link(link), def).distinct()

}
