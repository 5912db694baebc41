/*
 * Drives AppModel's paywall through fakes of CoreApi and Platform whose mutable fields each test
 * sets before acting: the plan lengths, the subscription, per-command replies, the payment view's
 * outcome and whether a browser opens. The fake core records every api call as "cmd args" in sent,
 * so tests count failure reports by matching their exact text. The model runs on Dispatchers.Main,
 * which under Robolectric waits in the paused main looper. Each step is therefore followed by
 * idle(), and idle(s) moves the clock forward for timed polls. The last test drives PayActivity
 * itself through a Robolectric activity and its shadow WebView.
 */
package ru.veltero.app

import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.veltero.app.PaywallState.Step
import ru.veltero.app.android.PayActivity
import ru.veltero.app.core.ApiResult
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.Tunnel

/** The rules the paywall rests on: default plan, pay guards, the paid-period base, failure reports, the view's verdicts. */
@RunWith(RobolectricTestRunner::class)
class PaywallRulesTest {
    private val t = Texts(emptyMap())
    /**
     * Unix seconds, the unit main() writes into expires_at.
     */
    private val now = System.currentTimeMillis() / 1000
    private var days = listOf(30, 90, 365)
    /**
     * While null, main carries no subscription object. Otherwise active is always true, so periods
     * differ only by status and expires_at.
     */
    private var sub: Pair<String, Long>? = null        // status, expires_at
    /**
     * With no entry here, api succeeds. main gets main()'s object, and any other command gets a
     * URL string ending in its name, so create_payment yields a link by default.
     */
    private val replies = HashMap<String, ApiResult>() // by cmd; otherwise ok: main from the fields above, else a link
    private val sent = ArrayList<String>()
    private val prefs = HashMap<String, String>()
    private val browser = ArrayList<String>()
    /**
     * When false, openUrl returns false and records nothing, standing in for a device with no
     * browser.
     */
    private var browserOpens = true
    /**
     * Returned by every payInApp call, as the payment view's verdict.
     */
    private var view = PayResult.Ok
    /**
     * Lets a test check that finishing a success connects exactly once.
     */
    private var connects = 0

    private val core = object : CoreApi {
        override suspend fun state(waitSeq: Long?) = CoreState()
        override suspend fun settings(mode: Int?, services: Map<String, Boolean>?, apps: Map<String, Boolean>?, sites: List<String>?) = CoreState()
        override suspend fun connect() = CoreState(tunnel = Tunnel.Connecting).also { connects++ }
        override suspend fun disconnect() = CoreState()
        override suspend fun changeServer() = CoreState()
        override suspend fun api(cmd: String, args: JsonObject): ApiResult {
            sent += "$cmd $args"
            // The call is recorded before the reply is chosen, so a report the core refuses is
            // still counted in sent.
            return replies[cmd] ?: ApiResult(true, if (cmd == "main") main() else JsonPrimitive("https://pay.example/$cmd"), "", "")
        }
        override suspend fun logs() = emptyList<String>()
        override suspend fun post(path: String, body: JsonObject) = JsonObject(emptyMap())
    }
    private fun main() = buildJsonObject {
        // Codes are "d" plus the day count and prices are days × 10, in the order of days.
        // Reordering days therefore tests that the default plan does not depend on list order.
        put("plans", JsonArray(days.map { d -> buildJsonObject { put("code", "d$d"); put("days", d); put("price_rub", d * 10) } }))
        sub?.let { (status, until) -> putJsonObject("subscription") { put("status", status); put("expires_at", until); put("active", true) } }
    }
    private val platform = object : Platform {
        override fun loadPref(key: String) = prefs[key]
        override fun savePref(key: String, value: String) { prefs[key] = value }
        override fun copy(text: String) {}
        override fun paste(): String? = null
        // `also` keeps the url only when the open succeeds, and the result tells the model whether
        // it did.
        override fun openUrl(url: String) = browserOpens.also { if (it) browser += url }
        override suspend fun payInApp(url: String, title: String, okUrls: List<String>, failUrls: List<String>) = view
        override val osLabel = "test"
        override fun systemDark() = false
        override fun reduceMotion() = false
    }
    /**
     * Work the model launches here does not run until the main looper is idled.
     */
    private val m = AppModel(core, platform, CoroutineScope(Dispatchers.Main))

    /**
     * idleFor runs due main-looper tasks while advancing Robolectric's clock by s seconds. With s
     * = 0 it runs only what is due now.
     */
    private fun idle(s: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    /**
     * refreshMain is awaited directly, then the looper runs whatever it posted.
     */
    private fun refresh() { runBlocking { m.refreshMain() }; idle() }
    private fun pay() { m.pay("card"); idle() }
    /**
     * Matches the JsonObject's text form exactly, e.g. payment_page_failure {"reason":"http"}, so
     * an extra field would stop a match.
     */
    private fun reported(reason: String) = sent.count { it == "payment_page_failure {\"reason\":\"$reason\"}" }

    @Test
    fun defaultPlanIs85To95DaysElseTheShortestLoadedWhenMissing() {
        m.openPaywall(); idle() // main not loaded yet: plans are fetched, then the default set
        // Of 30, 90 and 365 days, only 90 lies in 85–95.
        assertEquals("d90", m.paywall?.plan)
        // No plan lies in 85–95, so the shortest, 30, wins even though it is listed second.
        days = listOf(180, 30, 365)
        m.reloadPlans(); idle()
        assertEquals("d30", m.paywall?.plan)
    }

    @Test
    fun payNeedsAPlanAndALinkAndReportsCheckoutFailures() {
        // With no plans there is nothing to pay for, so create_payment must not be sent.
        days = emptyList(); refresh()
        m.openPaywall(); pay()
        assertTrue(sent.none { it.startsWith("create_payment") })
        days = listOf(30); m.reloadPlans(); idle()

        // A failure with an empty message shows pay.unavailable and is reported as a
        // checkout_request failure.
        replies["create_payment"] = ApiResult(false, null, "payments_unavailable", "")
        pay()
        assertEquals(Step.Choose, m.paywall?.step)
        assertEquals(t["pay.unavailable"], m.paywall?.error)
        assertEquals(1, reported("checkout_request"))
        // Success without a link is also a checkout failure: a generic error and a second report.
        replies["create_payment"] = ApiResult(true, JsonObject(emptyMap()), "", "") // no link
        pay()
        assertEquals(t["toasts.failed"], m.paywall?.error)
        assertEquals(2, reported("checkout_request"))
        // This failure shows the core's own message, and the report count stays at 2.
        replies["create_payment"] = ApiResult(false, null, "bad_plan", "Тариф не найден")
        pay()
        assertEquals("Тариф не найден", m.paywall?.error)
        assertEquals(2, reported("checkout_request"))
    }

    @Test
    fun onlyANewPaidPeriodBeyondTheBaseIsSuccess() {
        // Expires in 1000 s; this period is the base a payment must go beyond.
        sub = "active" to now + 1000; refresh()
        m.openPaywall(); pay() // the page says ok: checking against the period held before paying
        assertEquals(Step.Waiting, m.paywall?.step)
        assertTrue(m.paywall!!.returnedOk)
        // A later expiry on a trial is not a paid period. Each idle(5) covers at least one poll.
        sub = "trial" to now + 9000; idle(5)
        assertEquals(Step.Waiting, m.paywall?.step)
        // An active period ending after the base is the first state that counts as success.
        sub = "active" to now + 9000; idle(5)
        assertEquals(Step.Success, m.paywall?.step)
        m.paySuccessDone(); idle()
        assertNull(m.paywall)
        // paySuccessDone both closes the paywall and connects, once.
        assertEquals(1, connects)
    }

    @Test
    fun viewOutcomesAndFailureReportsSavedUntilSent() {
        refresh(); m.openPaywall()
        // A failed page returns to Choose with pay.failed.
        view = PayResult.Fail; pay()
        assertEquals(Step.Choose, m.paywall?.step)
        assertEquals(t["pay.failed"], m.paywall?.error)

        // With no view available, the model opens the paywall's url in the browser.
        view = PayResult.Unavailable; pay() // no view: the browser
        assertEquals(listOf(m.paywall!!.url), browser)
        assertFalse(m.paywall!!.viewFailed)
        // The browser now refuses as well: viewFailed is set and one viewer report is sent.
        browserOpens = false; m.reopenPayment(); idle()
        assertTrue(m.paywall!!.viewFailed)
        assertEquals(1, reported("viewer"))
        // A second refusal sets browserFailed, with the link still offered to copy.
        m.reopenPayment(); idle() // the browser path, failing too: the link is left to copy
        assertTrue(m.paywall!!.browserFailed)

        // The core now rejects reports, so the reason is kept in the pendingPaymentFailure pref.
        replies["payment_page_failure"] = ApiResult(false, null, "server_unreachable", "")
        m.closePaywall(); m.openPaywall()
        view = PayResult.LoadTimeout; pay()
        assertEquals(t["pay.loadFailed"], m.paywall?.error)
        assertEquals("timeout", prefs["pendingPaymentFailure"])
        // The newer reason replaces the pending one; only one is kept.
        view = PayResult.HttpError; m.reopenPayment(); idle()
        assertEquals("http", prefs["pendingPaymentFailure"])
        // The next main resends "http" and the pref is emptied. That gives two "http" entries in
        // sent: the rejected attempt and the resend.
        replies.clear(); refresh() // resent with the next main
        assertEquals("", prefs["pendingPaymentFailure"])
        assertEquals(2, reported("http"))
    }

    @Test
    fun payViewEndsWithItsPagesVerdict() {
        val app = RuntimeEnvironment.getApplication()
        // Flattens the view tree depth first, the root before its children.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // A main-frame GET request for url, in the shape the WebView hands to its error callbacks.
        fun main(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Launches PayActivity.show and idles so it starts its activity. With no started intent,
        // as with the refusing context, it returns whatever got holds. Otherwise it builds the
        // activity from that intent, lets drive act on it and its single WebView, and tears it
        // down if finishing, then reads the verdict.
        fun outcome(ctx: android.content.Context = app, drive: (PayActivity, WebView) -> Unit): PayResult? {
            var got: PayResult? = null
            CoroutineScope(Dispatchers.Main).launch { got = PayActivity.show(ctx, "https://pay.example/p", "T", listOf("https://ok.example/"), listOf("https://fail.example/")) }
            idle()
            val start = shadowOf(app).nextStartedActivity ?: return got
            val a = Robolectric.buildActivity(PayActivity::class.java, start).setup()
            drive(a.get(), views(a.get().window.decorView).filterIsInstance<WebView>().single())
            idle()
            if (a.get().isFinishing) a.pause().stop().destroy()
            idle()
            return got
        }
        // After the first page loads, a URL under the fail prefix, with a query added, gives Fail.
        assertEquals(PayResult.Fail, outcome { _, w -> shadowOf(w).performSuccessfulPageLoadClientCallbacks(); w.loadUrl("https://fail.example/?o=1") })
        // A load error on the main page gives LoadFailed.
        assertEquals(PayResult.LoadFailed, outcome { _, w ->
            shadowOf(w).webViewClient.onReceivedError(w, main("https://pay.example/p"), object : WebResourceError() {
                override fun getErrorCode() = -2
                override fun getDescription() = "offline"
            })
        })
        // An HTTP 502 on the main page gives HttpError.
        assertEquals(PayResult.HttpError, outcome { _, w ->
            shadowOf(w).webViewClient.onReceivedHttpError(w, main("https://pay.example/p"), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", emptyMap(), null))
        })
        // Nothing loads, so after 31 s of clock the view gives LoadTimeout.
        assertEquals(PayResult.LoadTimeout, outcome { _, _ -> idle(31) })
        assertEquals(PayResult.Closed, outcome { a, _ -> a.onBackPressed() })
        // startActivity throws, so show returns Unavailable without any activity being started.
        val refusing = object : ContextWrapper(app) { override fun startActivity(intent: Intent?) = throw ActivityNotFoundException() }
        assertEquals(PayResult.Unavailable, outcome(refusing) { _, _ -> })
    }
}
