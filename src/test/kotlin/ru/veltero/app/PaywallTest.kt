package ru.veltero.app

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.math.roundToInt
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.theme.LightColors
import ru.veltero.stub.Phone
import ru.veltero.stub.StandInCore

/** Jobs 20–21: the paywall and its in-app payment view, through the app as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    private val t = Texts(emptyMap())

    /**
     * paidUntil is set through the class, so it outlives a test unless reset.
     */
    @After fun unpaid() { StandInCore.paidUntil = 0 }

    /**
     * Flattens the view tree depth first, the root before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Fails unless the open payment activity holds exactly one WebView.
     */
    private fun web(p: Phone) = views(p.pay!!.get().window.decorView).filterIsInstance<WebView>().single()

    @Test
    fun paywallPaysInTheAppViewThenDoneConnects() {
        val now = System.currentTimeMillis() / 1000
        // Two days left, soon enough for Home to show the renew button.
        StandInCore.paidUntil = now + 2 * 86_400 // ending soon: Home offers to renew
        ShadowVpnService.setPrepareResult(null)   // VPN consent given before
        val p = Phone().wait(1500)
        p.tap(t["home.endsSubBtn"]).wait(500)
        assertEquals("m3", p.model.paywall?.plan) // 90 days by default
        // Picking 30 days switches the plan to m1, as the URL check below shows.
        p.tap("30 дней").tap(t["pay.go"]).wait(500)

        // create_payment's page in the payment view, under the paywall's title
        val url = shadowOf(web(p)).lastLoadedUrl
        // The loaded page is create_payment's link, ending with the chosen plan and the card
        // method.
        assertTrue(url, url.startsWith("https://pay.shop.example/pay?") && url.endsWith("plan=m1&method=card"))
        assertTrue(views(p.pay!!.get().window.decorView).any { it is TextView && it.text == t["pay.title"] })
        // Backing out closes the payment view and leaves the paywall offering copy, browser and
        // reopen.
        p.pay!!.get().onBackPressed()
        p.wait(500)
        assertNull(p.pay)
        assertTrue(p.has(t["pay.viewClosed"]))

        p.tap(t["pay.copyLink"])
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The clipboard holds exactly the payment URL.
        assertEquals(url, clip.getItemAt(0).text)
        p.tap(t["pay.browser"])
        // The browser is started with the same URL as its data.
        assertEquals(url, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        p.tap(t["pay.reopen"]).wait(500)

        // The ok page is a claim: only the billing's new paid period, found by polling, is success.
        shadowOf(web(p)).performSuccessfulPageLoadClientCallbacks()
        web(p).loadUrl("https://pay.shop.example/ok?order=1")
        p.wait(500)
        // Reaching the ok page closes the view and shows the checking title. The paid period grows
        // only on the line after.
        assertNull(p.pay)
        assertTrue(p.has(t["pay.checkTitle"]))
        StandInCore.paidUntil = now + 32 * 86_400
        // Waits up to about 6 s for a poll to see the new period.
        repeat(60) { if (!p.has(t["pay.successTitle"])) p.wait(100) } // the next poll (every 4 s at first)
        assertTrue(p.has(t["pay.successTitle"]))
        p.tap(t["pay.successConnect"])
        // Waits up to about 4 s for the tunnel to leave Off after connecting.
        repeat(40) { if (p.model.state.tunnel == Tunnel.Off) p.wait(100) }
        assertNull(p.model.paywall)
        assertNotEquals(Tunnel.Off, p.model.state.tunnel)
    }

    @Test
    fun openPayIntentOpensThePaywallOnceMainHasLoaded() {
        // The "pay" value in this extra is what asks the app to open the paywall.
        fun open() = Intent(Intent.ACTION_MAIN).putExtra("ru.veltero.v2.open", "pay")
        val p = Phone(open()).wait(1500)
        repeat(30) { if (p.model.paywall == null) p.wait(100) }
        assertTrue(p.has(t["pay.choose"]))
        assertEquals("m3", p.model.paywall?.plan)
        // Back closes the paywall, and the same extra through newIntent opens it again in the
        // running activity.
        p.back()
        assertNull(p.model.paywall)
        p.controller.newIntent(open())
        repeat(30) { if (p.model.paywall == null) p.wait(100) }
        assertEquals("m3", p.model.paywall?.plan)
    }
}

/** Job 20 on screen: real pixels, in a run of its own (pom: the render execution). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaywallRenderTest {
    private val t = Texts(emptyMap())

    @Test
    fun reopenFadesWholeWhileThePaymentViewIsOpen() {
        val p = Phone(Intent(Intent.ACTION_MAIN).putExtra("ru.veltero.v2.open", "pay")).wait(1500)
        repeat(30) { if (p.model.paywall == null) p.wait(100) }
        // Opening the payment view disables the reopen button beneath it.
        p.tap(t["pay.go"]).wait(500)
        // The disabled button's fill fades (.45) toward the sheet behind it, as its label does.
        val button = p.find(t["pay.reopen"])!!.parent!!.boundsInRoot
        val root = p.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // Red channel 8 px inside the button's left edge, against 8 px outside it on the sheet.
        val fill = Color.red(shot.getPixel(button.left.toInt() + 8, button.center.y.toInt()))
        val behind = Color.red(shot.getPixel(button.left.toInt() - 8, button.center.y.toInt()))
        // The enabled fill's red channel on the 0–255 scale.
        val soft = (LightColors.accentSoft.red * 255).roundToInt()
        // A faded fill must lie strictly between the enabled fill and the lighter sheet behind it.
        assertTrue("fill $fill, enabled $soft, behind $behind", fill in soft + 1 until behind)
    }
}
