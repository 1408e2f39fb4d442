/*
 * Checks the crash manager against a local stub of the Sentry intake: messages before and after
 * set-up, crashes through the default uncaught exception handler, and events left in the cache
 * folder. Each test polls the shared server's stored events.
 */
package tech.galvatix.sentry

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import stubs.SentryServer

@RunWith(RobolectricTestRunner::class)
class CrashManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val crashManager = CrashManager()

    private fun setUp() = crashManager.createSentryClient(context, "http://key@127.0.0.1:${server.port}/1")

    /**
     * Polls 100 times, 100 ms apart (about ten seconds), for the first stored event containing
     * text.
     */
    private fun awaitEvent(text: String): String {
        repeat(100) {
            server.events.firstOrNull { text in it }?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("no event with $text")
    }

    @Test
    fun sendsErrorMessageOnceSetUp() {
        assertNull(crashManager.sendErrorMessage("before set-up"))
        setUp()
        val id = crashManager.sendErrorMessage("disk full")!!
        // The returned id ties the event to this call, since the shared server keeps every test's
        // events.
        val event = awaitEvent("\"event_id\":\"$id\"")
        assertTrue(event, "disk full" in event && "\"level\":\"error\"" in event && "\"os\":{\"name\":\"Android\"" in event)
    }

    @Test
    fun reportsCrashesAndHandsThemOn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Pair<Thread, Throwable>>()
        // The recording handler stands in as the earlier default, the one the installed handler
        // hands crashes on to.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable -> handedOn += thread to throwable }
        try {
            setUp()
            val handler = Thread.getDefaultUncaughtExceptionHandler()
            // A second set-up must leave the same handler in place, not wrap it again.
            setUp()
            assertTrue(handler is CrashExceptionHandler)
            assertTrue(handler === Thread.getDefaultUncaughtExceptionHandler())
            // Both crashes must be handed on, but only the second may reach the server.
            val crashes = listOf(SecurityException("denied"), IllegalStateException("boom"))
            val threads = crashes.map { crash -> Thread { throw crash }.apply { start(); join() } }
            assertEquals(threads.zip(crashes), handedOn)
            val event = awaitEvent("boom")
            assertTrue(event, "\"type\":\"IllegalStateException\"" in event)
            assertTrue(server.events.none { "denied" in it })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun resendsCachedEventsAndSkipsMalformedOnes() {
        val cache = File(context.cacheDir, "UmaSentry").apply { mkdirs() }
        val good = File(cache, "good.sentry-event").apply { writeText("{\"message\":{\"formatted\":\"cached crash\"}}") }
        val bad = File(cache, "bad.sentry-event").apply { writeText("{not json") }
        setUp()
        awaitEvent("cached crash")
        // Set-up removes the cache files both once sent and when they cannot be parsed.
        assertTrue(!good.exists() && !bad.exists())
    }

    companion object {
        /**
         * Port 0 picks a free port.
         */
        private val server = SentryServer(0)
    }
}
