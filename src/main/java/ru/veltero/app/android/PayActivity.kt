package ru.veltero.app.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CompletableDeferred
import ru.veltero.app.PayResult

/**
 * Страница оплаты во встроенном WebView с заголовком и кнопкой закрытия. Итог: страница дошла
 * до ok-URL → Ok, до fail-URL → Fail, ошибка загрузки / HTTP-ошибка / таймаут первой загрузки —
 * свои итоги, закрытие → Closed.
 */
class PayActivity : Activity() {
    private val timer = Handler(Looper.getMainLooper())
    private var web: WebView? = null

    // The first result wins; later ones find the deferred completed.
    private fun done(r: PayResult) {
        pending?.complete(r)
        finish()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nobody is waiting (e.g. the process was restarted): nothing to show.
        if (pending?.isCompleted != false) { finish(); return }
        shown = this
        val ok = intent.getStringArrayExtra("ok").orEmpty()
        val fail = intent.getStringArrayExtra("fail").orEmpty()
        val dp = resources.displayMetrics.density
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding((16 * dp).toInt(), (12 * dp).toInt(), (8 * dp).toInt(), (12 * dp).toInt())
            addView(TextView(context).apply { text = intent.getStringExtra("title").orEmpty(); textSize = 17f },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                text = "✕"; textSize = 20f; setPadding((12 * dp).toInt(), 0, (12 * dp).toInt(), 0)
                setOnClickListener { done(PayResult.Closed) }
            })
        }
        val view = WebView(this).also { web = it }
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = object : WebViewClient() {
            // Matches by prefix, so query strings after an ok/fail URL still count.
            fun verdict(url: String): Boolean {
                val r = when {
                    ok.any { url.startsWith(it) } -> PayResult.Ok
                    fail.any { url.startsWith(it) } -> PayResult.Fail
                    else -> return false
                }
                done(r)
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                verdict(request.url.toString())

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) { verdict(url) }

            override fun onPageFinished(view: WebView, url: String) { timer.removeCallbacksAndMessages(null) }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) done(PayResult.LoadFailed)
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                if (request.isForMainFrame && errorResponse.statusCode >= 400) done(PayResult.HttpError)
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // Only the first page load is timed; onPageFinished stops the timer.
        timer.postDelayed({ done(PayResult.LoadTimeout) }, LOAD_TIMEOUT_MS)
        view.loadUrl(intent.getStringExtra("url").orEmpty())
    }

    override fun onDestroy() {
        timer.removeCallbacksAndMessages(null)
        if (shown === this) shown = null
        // Back or any other way out without a verdict counts as closed; a rotation does not.
        if (isFinishing) pending?.complete(PayResult.Closed)
        web?.destroy()
        super.onDestroy()
    }

    companion object {
        private const val LOAD_TIMEOUT_MS = 30_000L

        // One payment view at a time, as for the VPN consent in MainActivity.
        private var pending: CompletableDeferred<PayResult>? = null
        private var shown: PayActivity? = null

        /** Открывает [url] и ждёт итога; не удалось запустить экран → [PayResult.Unavailable]. */
        suspend fun show(ctx: Context, url: String, title: String, okUrls: List<String>, failUrls: List<String>): PayResult {
            val d = CompletableDeferred<PayResult>()
            pending?.complete(PayResult.Closed)
            pending = d
            val intent = Intent(ctx, PayActivity::class.java)
                .putExtra("url", url)
                .putExtra("title", title)
                .putExtra("ok", okUrls.toTypedArray())
                .putExtra("fail", failUrls.toTypedArray())
            if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (runCatching { ctx.startActivity(intent) }.isFailure) {
                pending = null
                return PayResult.Unavailable
            }
            // A cancelled wait (the payment was confirmed elsewhere) closes the view too.
            return try { d.await() } finally {
                if (pending === d) { pending = null; shown?.finish() }
            }
        }
    }
}
