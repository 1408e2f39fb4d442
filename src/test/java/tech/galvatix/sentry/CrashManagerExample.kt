package tech.galvatix.sentry

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The host app's part, run by the README's command: set up, send each message, then crash. */
@RunWith(RobolectricTestRunner::class)
class CrashManagerExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val crashManager = CrashManager()
        crashManager.createSentryClient(context, System.getProperty("sentry.dsn"))
        System.getProperty("sentry.messages", "").split("|").filter { it.isNotEmpty() }.forEach {
            println("$it: ${crashManager.sendErrorMessage(it)}")
        }
        System.getProperty("sentry.crash")?.let { Thread { throw RuntimeException(it) }.apply { start(); join() } }
        // Wait a second, then until the cache folder is empty: an event leaves it once sent.
        val cache = File(context.cacheDir, "UmaSentry")
        repeat(100) { if (it < 10 || cache.list()!!.isNotEmpty()) Thread.sleep(100) }
    }
}
