/*
 * Sets up a Sentry client for Android crash reporting. createSentryClient builds
 * SentryAndroidOptions from a serializer, transport gate, logger and event processor, each created
 * by reflection from Sentry Android classes, and points the cache at a folder under the app's
 * cache directory. It then creates the client. Straight after that, it resends each event found as
 * a file in that folder and installs a CrashExceptionHandler that wraps the earlier default
 * handler. sendErrorMessage and createSentryClient share the nullable client field, so
 * sendErrorMessage sends nothing until createSentryClient has run.
 */
package tech.galvatix.sentry

import android.content.Context
import com.google.gson.Gson
import io.sentry.android.core.BuildInfoProvider
import io.sentry.android.core.IBuildInfoProvider
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.core.EnvelopeReader
import io.sentry.core.EventProcessor
import io.sentry.core.IEnvelopeReader
import io.sentry.core.ILogger
import io.sentry.core.ISerializer
import io.sentry.core.SentryClient
import io.sentry.core.SentryEvent
import io.sentry.core.SentryLevel
import io.sentry.core.SentryOptions
import io.sentry.core.transport.ITransportGate
import java.io.File
import java.io.FileInputStream

class CrashManager {

    /**
     * Null until createSentryClient runs; each later call to createSentryClient replaces it with a
     * new client.
     */
    private var sentryClient: SentryClient? = null

    fun sendErrorMessage(message: String): String? {
        // Yields the captured event's id as text, or null while no client exists.
        return sentryClient?.captureMessage(message, SentryLevel.ERROR)?.toString()
    }

    fun createSentryClient(context: Context, dsn: String) {
        val androidOptions = SentryAndroidOptions().apply {
            setSerializer(createSerializerInstance())
            transportGate = createTransportInstance(context)
            isDebug = true
            setLogger(createLoggerInstance())
            // Returning null from beforeSend drops the event, so crashes caused by a
            // SecurityException are never reported; every other event passes through unchanged.
            // The thrown exception is the last of the event's exceptions.
            beforeSend = SentryOptions.BeforeSendCallback { event: SentryEvent?, _: Any? ->
                val thrown = event?.exceptions?.lastOrNull()?.run { runCatching { Class.forName("$module.$type") }.getOrNull() }
                if (thrown != null && SecurityException::class.java.isAssignableFrom(thrown)) null else event
            }
            this.dsn = dsn
        }
        // Must come before the client is built, since sendCachedExceptions reads
        // options.cacheDirPath to find the files to resend.
        setCachePath(context, androidOptions)
        val eventProcessor = createEventProcessorInstance(context, androidOptions)
        androidOptions.addEventProcessor(eventProcessor)
        sentryClient = SentryClient(androidOptions, null).apply {
            sendCachedExceptions(androidOptions, this)
            setupExceptionHandler(this)
        }
    }

    private fun setupExceptionHandler(client: SentryClient) {
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Checking the current handler's type stops repeated createSentryClient calls from
        // stacking one CrashExceptionHandler inside another; when one is already installed, the
        // new client is not attached to it.
        if (Thread.getDefaultUncaughtExceptionHandler() !is CrashExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(CrashExceptionHandler(client, previousHandler))
        }
    }

    private fun sendCachedExceptions(options: SentryAndroidOptions, client: SentryClient) {
        // A missing cache path or a null listing, as for an absent or unreadable directory, ends
        // the resend without error.
        val cachePath = options.cacheDirPath ?: return
        val listFiles = File(cachePath).listFiles() ?: return

        // Each cached file is read and deleted before its event is sent
        listFiles
                .map { readStringFromFile(it).apply { it.delete() } }
                .mapNotNull { getSentryEvent(Gson(), it) }
                .forEach { client.captureEvent(it) }
    }

    /**
     * Sizes the buffer from available(), reads once and decodes the bytes with the platform
     * default charset.
     */
    private fun readStringFromFile(file: File): String {
        FileInputStream(file).apply {
            val buffer = ByteArray(available())
            read(buffer)
            close()
            return String(buffer)
        }
    }

    private fun getSentryEvent(gson: Gson, json: String): SentryEvent? {
        return try {
            // Any parse error becomes null, which mapNotNull in sendCachedExceptions skips; the
            // file is already deleted by then, so a malformed entry is dropped for good.
            gson.fromJson(json, SentryEvent::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private fun createTransportInstance(context: Context): ITransportGate {
        // If the class loader is null, the safe-call chain leaves transportGate null, and the cast
        // on the return line then throws instead of returning.
        val classLoadClass = javaClass.classLoader?.loadClass("io.sentry.android.core.AndroidTransportGate")
        val constructor = classLoadClass?.getDeclaredConstructor(Context::class.java, ILogger::class.java)
        constructor?.apply { isAccessible = true }

        val logger = createLoggerInstance()

        val transportGate = constructor?.newInstance(context, logger)
        return transportGate as ITransportGate
    }

    private fun createEventProcessorInstance(context: Context, options: SentryAndroidOptions): EventProcessor {
        val classLoadClass = javaClass.classLoader?.loadClass("io.sentry.android.core.DefaultAndroidEventProcessor")
        val constructor =
                classLoadClass?.getDeclaredConstructor(Context::class.java, SentryOptions::class.java,
                        IBuildInfoProvider::class.java)
        constructor?.apply { isAccessible = true }

        val buildInfoProvider = BuildInfoProvider()

        val eventProcessor = constructor?.newInstance(context, options, buildInfoProvider)
        return eventProcessor as EventProcessor
    }

    private fun setCachePath(context: Context, options: SentryAndroidOptions) {
        // mkdirs creates "UmaSentry" when it is absent; its result is ignored, so an existing
        // folder is reused.
        val file = File(context.cacheDir, "UmaSentry").apply { mkdirs() }
        options.cacheDirPath = file.absolutePath
    }

    private fun createSerializerInstance(): ISerializer {
        val classLoadClass = javaClass.classLoader?.loadClass("io.sentry.android.core.AndroidSerializer")
        val constructor = classLoadClass?.getDeclaredConstructor(ILogger::class.java, IEnvelopeReader::class.java)
        constructor?.apply { isAccessible = true }

        val logger = createLoggerInstance()
        val envelopeReader = EnvelopeReader()

        val serializer = constructor?.newInstance(logger, envelopeReader)
        return serializer as ISerializer
    }

    private fun createLoggerInstance(): ILogger {
        // Each call creates a new logger, so the options, the serializer and the transport gate
        // each hold their own instance.
        val className = "io.sentry.android.core.AndroidLogger"

        val classLoadClass = javaClass.classLoader?.loadClass(className)
        val constructor = classLoadClass?.getDeclaredConstructor()
        constructor?.apply { isAccessible = true }

        val logger = constructor?.newInstance()
        return logger as ILogger
    }

}
