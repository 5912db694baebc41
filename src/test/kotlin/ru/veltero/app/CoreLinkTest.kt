/*
 * Checks the app against the core end to end. Phone must reach CoreLink.Ok with the core's state,
 * main info and Home content. A refusal must reach a direct AndroidCoreApi caller as CoreRefused.
 */
package ru.veltero.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.veltero.app.android.AndroidCoreApi
import ru.veltero.app.core.CoreRefused
import ru.veltero.stub.Phone

@RunWith(RobolectricTestRunner::class)
class CoreLinkTest {
    @Test
    fun linkGoesOkAndHomeShowsWhatTheCoreAnswers() {
        val p = Phone().wait(1500)
        val m = p.model
        assertEquals(CoreLink.Ok, m.link)
        assertTrue(m.state.seq > 0 && m.state.shortId.isNotEmpty())
        assertTrue("main info loaded", m.main?.plans?.isNotEmpty() == true)
        assertTrue(p.texts().toString(), p.has(m.texts["tabs.home"]) && p.has(m.state.shortId.take(3)))
    }

    @Test
    fun aRefusalOfTheCoreReachesTheCallerAsCoreRefused() {
        Phone().wait(500)
        try {
            runBlocking { AndroidCoreApi { true }.settings(sites = listOf("not a site")) }
            // Reached only when settings returns, which means the invalid site was accepted; a
            // refusal must carry the code bad_site.
            fail("bad site accepted")
        } catch (e: CoreRefused) {
            assertEquals("bad_site", e.code)
        }
    }
}
