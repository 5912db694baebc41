/*
 * Stand-in device: starts the app as Android does, under Robolectric (its host here), with the
 * stand-in core, runs a short script of user actions and prints the visible texts after each step.
 *   mvn -B test -Dtest=Device -Dsurefire.failIfNoSpecifiedTests=false -Dactions="tap TEXT; shot home.png"
 * Actions (separated by ';'): tap TEXT, scroll TEXT (into view), type TEXT, done (keyboard's Done), back, wait MS, shot FILE.png (saved under target/).
 * [Phone] also plays the system's part for what the app asks of it (starting its VPN service and
 * activities); the tests drive the app through it as well.
 */
package ru.veltero.stub

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.IInterface
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.veltero.app.AppModel
import ru.veltero.app.android.CoreNative
import ru.veltero.app.android.MainActivity
import ru.veltero.app.android.Push
import ru.veltero.app.android.PayActivity
import ru.veltero.app.android.VelteroVpnService
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.lang.reflect.Modifier
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import java.time.Duration

/** The app on a Robolectric phone: launch, look, tap, type, go back, wait. */
class Phone(intent: Intent? = null) {
    /** The VPN configs (VpnConfig) Android was asked to establish, oldest first. */
    val tunnels = ArrayList<Any>()
    init {
        // Android's VPN manager (Robolectric's answers null): establishing hands out a pipe end as the TUN.
        val vpn = Class.forName("android.net.IVpnManager").asSubclass(IInterface::class.java)
        ShadowServiceManager.addBinderService("vpn_management", vpn, Proxy.newProxyInstance(vpn.classLoader, arrayOf(vpn)) { _, m, a ->
            if (m.name == "establishVpn") ParcelFileDescriptor.createPipe()[0].also { tunnels += a[0] } else null
        } as IInterface)
        // The app runs endless frame animations: frames come only as the clock is advanced (wait).
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        freshUiDispatcher()
        Robolectric.setupContentProvider(AndroidContextProvider::class.java, "ru.veltero.v2.resources.AndroidContextProvider")
        // Each phone is a fresh process: the core object outlives a test in Robolectric's sandbox,
        // so it boots again on this test's application and data folder.
        CoreNative::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(CoreNative, false)
        VelteroVpnService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        CoreNative.ensureStarted(RuntimeEnvironment.getApplication())
        // The phone's Wi-Fi reaches the internet through its router's DNS (Robolectric's networks have neither).
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addDnsServer(InetAddress.getByName("127.0.0.53")) })
        // The device's push service: a per-install token (stand-in for FCM).
        Push.tokenSource = { StandInPush.token(RuntimeEnvironment.getApplication()) }
    }
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    /** The activity's own AppModel (MainActivity.modelRef). */
    val model: AppModel get() = MainActivity::class.java.getDeclaredField("modelRef").apply { isAccessible = true }.get(activity) as AppModel
    private val app get() = RuntimeEnvironment.getApplication()
    private val services = ArrayList<Any>()

    /** Compose's main dispatcher is a process-wide singleton that outlives a Robolectric test: its
     *  pending flags point at the last test's looper and Choreographer. They are pointed at this
     *  test's, and what it still holds queued (Compose's own snapshot relay among it) runs here; the
     *  last phone's activity is destroyed first, so its coroutines end. */
    private fun freshUiDispatcher() {
        last?.let { old -> runCatching { old.controller.pause().stop().destroy() } }
        last = this
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        for (target in listOf(d, d.frameClock)) for (f in target.javaClass.declaredFields) {
            if (Modifier.isStatic(f.modifiers)) continue
            f.isAccessible = true
            when (f.get(target)) {
                is Choreographer -> f.set(target, choreographer)
                is Boolean -> f.setBoolean(target, false)
            }
        }
        d.dispatch(EmptyCoroutineContext, Runnable {})
    }

    private companion object { var last: Phone? = null }

    /** Runs the main looper while real time passes for the core's threads, answering the app's starts. */
    fun wait(ms: Long = 300): Phone {
        val end = SystemClock.uptimeMillis() + ms
        val until = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Android's frame: Compose measures and lays out on draw, which Robolectric never runs.
            composeRoot(activity.window.decorView)?.measureAndLayoutForTest()
            system()
            Thread.sleep(5)
        } while (System.currentTimeMillis() < until || SystemClock.uptimeMillis() < end)
        return this
    }

    /** The payment view Android shows over the app for its PayActivity start (null once closed). */
    var pay: ActivityController<PayActivity>? = null

    /** What Android does with the app's startService: the VPN service is created and started. */
    private fun system() {
        // PayActivity: created and shown for the app's start, destroyed once it finishes.
        pay?.takeIf { it.get().isFinishing }?.let { it.pause().stop().destroy(); pay = null }
        if (shadowOf(app).peekNextStartedActivity()?.component?.className == PayActivity::class.java.name)
            pay = Robolectric.buildActivity(PayActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val started = shadowOf(app).nextStartedService ?: return
        if (started.component?.className == VelteroVpnService::class.java.name)
            services += Robolectric.buildService(VelteroVpnService::class.java, started).create().startCommand(0, services.size + 1).get()
    }

    fun root(): ViewRootForTest = composeRoot(activity.window.decorView) ?: error("no compose root")

    fun nodes(): List<SemanticsNode> = root().semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)

    fun texts(): List<String> = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.filter { it.isNotBlank() }

    fun find(text: String): SemanticsNode? = nodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
    } ?: nodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains(text) } == true ||
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.any { it.contains(text) } == true
    }

    fun has(text: String) = find(text) != null

    /** A real tap: DOWN and UP at the node's centre, through the view's touch dispatch. */
    fun tap(text: String): Phone {
        val c = (find(text) ?: error("no '$text' on screen: ${texts()}")).boundsInRoot.takeUnless { it.isEmpty }?.center
            ?: error("'$text' is scrolled out of sight: scroll to it first")
        val view = root().view
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, c.x, c.y, 0))
        return wait()
    }

    /** Types into the focused field (or the only text field on screen). */
    fun type(text: String): Phone {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.singleOrNull()
            ?: error("no focused field")
        val now = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(now + text))
        return wait()
    }

    /** A swipe on the list holding [text] that brings it to the list's middle. */
    fun scroll(text: String): Phone {
        val node = find(text) ?: error("no '$text' on screen: ${texts()}")
        val list = generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
        list.config[SemanticsActions.ScrollBy].action!!(0f, node.positionInRoot.y + node.size.height / 2f - list.boundsInRoot.center.y)
        return wait()
    }

    /** The keyboard's action key (Done) on the focused field (or the only one). */
    fun done(): Phone {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.OnImeAction) != null }
        (fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.single()).config[SemanticsActions.OnImeAction].action!!.invoke()
        return wait()
    }

    fun back(): Phone { activity.onBackPressedDispatcher.onBackPressed(); return wait() }

    fun shot(name: String): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        return File("target", name).also { f -> f.parentFile?.mkdirs(); f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp")
class Device {
    @Test
    fun run() {
        // -Dextras="k=v k2=v2": the launch intent's extras, as a notification or link would give them.
        val extras = System.getProperty("extras").orEmpty().split(' ').filter { '=' in it }
        val phone = Phone(if (extras.isEmpty()) null else Intent(Intent.ACTION_MAIN).apply { extras.forEach { putExtra(it.substringBefore('='), it.substringAfter('=')) } }).wait(1500)
        println("== start (" + phone.nodes().size + " nodes, " + phone.activity.window.decorView.width + "px)\n" + phone.texts().joinToString(" | "))
        for (step in System.getProperty("actions").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)) {
            val arg = step.substringAfter(' ', "")
            when (step.substringBefore(' ')) {
                "tap" -> phone.tap(arg)
                "type" -> phone.type(arg)
                "back" -> phone.back()
                "done" -> phone.done()
                "scroll" -> phone.scroll(arg)
                "wait" -> phone.wait(arg.toLong())
                "shot" -> println("screenshot: " + phone.shot(arg).absolutePath)
                else -> error("unknown action: $step")
            }
            println("== $step\n" + phone.texts().joinToString(" | "))
        }
        println("screenshot: " + phone.shot("device.png").absolutePath)
    }
}
