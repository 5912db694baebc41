/*
 * Starts the app through Phone with the core library absent, then checks that the service-down
 * screen appears and is still there after retry.
 */
package ru.veltero.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.veltero.app.android.CoreNative
import ru.veltero.stub.Phone

/** Runs in its own surefire execution with no libinarvicore on the library path (see pom.xml). */
@RunWith(RobolectricTestRunner::class)
class CoreDownTest {
    private val t = Texts(emptyMap())

    @Test
    fun withoutTheCoreLibraryTheServiceDownScreenShowsAndRetryKeepsIt() {
        val phone = Phone().wait(1000)
        // The load failure must name the library, so the screen is known to show for that reason.
        assertTrue(CoreNative.failure.orEmpty(), CoreNative.failure.orEmpty().startsWith("libinarvicore"))
        assertTrue(phone.texts().toString(), phone.has(t["down.title"]) && phone.has(t["down.desc"]))
        phone.tap(t["down.retry"]).wait(2000)
        assertTrue(phone.has(t["down.title"]) && phone.has(t["down.retry"]))
    }
}
