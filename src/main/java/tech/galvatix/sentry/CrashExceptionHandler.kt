package tech.galvatix.sentry

import io.sentry.core.SentryClient
import io.sentry.core.SentryEvent
import io.sentry.core.hints.DiskFlushNotification
import io.sentry.core.protocol.SentryId
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class CrashExceptionHandler(
        private val client: SentryClient,
        private val previousHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        val flushed = CountDownLatch(1)
        val hint = DiskFlushNotification { flushed.countDown() }
        // The app dies next, so wait until the event is written to the cache folder; a dropped
        // event is never written.
        if (client.captureEvent(SentryEvent(throwable), hint) != SentryId.EMPTY_ID) {
            flushed.await(15, TimeUnit.SECONDS)
        }
        previousHandler?.uncaughtException(thread, throwable)
    }
}
