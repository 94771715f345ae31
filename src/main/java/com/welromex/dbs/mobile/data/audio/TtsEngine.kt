package com.welromex.dbs.mobile.data.audio

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The device's own voice, over [TextToSpeech]. The engine is bound once, when this is built, and
 * every call first waits for its init callback; the voice for a language is chosen through
 * [AnnounceLanguages.localeFor].
 */
class TtsEngine(context: Context) {

    /** Completed by the init callback: true when the engine can be used. */
    private val ready = CompletableDeferred<Boolean>()

    /** Utterances still being spoken, by utterance id. */
    private val speaking = ConcurrentHashMap<String, Utterance>()

    /**
     * Makes each utterance id unique for this engine.
     */
    private val nextId = AtomicInteger()

    private class Utterance(
        val waiter: CancellableContinuation<Boolean>,
        val onAudible: () -> Unit,
    )

    /**
     * Declared after [ready] because an engine that cannot bind reports its init from inside the
     * constructor.
     */
    private val tts = TextToSpeech(context.applicationContext) { status ->
        ready.complete(status == TextToSpeech.SUCCESS)
    }.apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                // Looked up, not removed: the utterance stays until done, error or stop finishes
                // it.
                speaking[utteranceId]?.onAudible?.invoke()
            }

            override fun onDone(utteranceId: String) {
                finish(utteranceId, spoke = true)
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) {
                finish(utteranceId, spoke = false)
            }

            override fun onStop(utteranceId: String, interrupted: Boolean) {
                finish(utteranceId, spoke = false)
            }
        })
    }

    /** What the device voice can do for [lang]; an engine that failed to start can do nothing. */
    suspend fun availabilityOf(lang: String): VoiceAvailability {
        val locale = AnnounceLanguages.localeFor(lang) ?: return VoiceAvailability.UNSUPPORTED
        // Suspends until the init callback, or until release completes the flag with false.
        if (!ready.await()) return VoiceAvailability.UNSUPPORTED
        val result = tts.isLanguageAvailable(locale)
        return when {
            // The three available results (language, country, variant) are all at or above
            // LANG_AVAILABLE.
            result >= TextToSpeech.LANG_AVAILABLE -> VoiceAvailability.AVAILABLE
            result == TextToSpeech.LANG_MISSING_DATA -> VoiceAvailability.MISSING_DATA
            else -> VoiceAvailability.UNSUPPORTED
        }
    }

    /**
     * Speaks [text] in [lang] at [volume] (0–1) and returns true once it has been spoken to the
     * end; false when the language cannot be spoken, the engine fails, or [stop] cuts it off.
     * [onAudible] runs when the engine starts speaking.
     */
    suspend fun speak(text: String, lang: String, volume: Float, onAudible: () -> Unit): Boolean {
        val locale = AnnounceLanguages.localeFor(lang) ?: return false
        if (!ready.await()) return false
        // A voice that cannot be loaded would leave the previous language's voice reading the text.
        if (tts.setLanguage(locale) < TextToSpeech.LANG_AVAILABLE) return false
        val utteranceId = "announce-${nextId.incrementAndGet()}"
        return suspendCancellableCoroutine { waiter ->
            speaking[utteranceId] = Utterance(waiter, onAudible)
            waiter.invokeOnCancellation {
                // remove succeeds only while the utterance is unfinished, so a finished one does
                // not stop a later utterance.
                if (speaking.remove(utteranceId) != null) tts.stop()
            }
            val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }
            // QUEUE_FLUSH, since the service itself keeps announcements in order.
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId) != TextToSpeech.SUCCESS) {
                // The engine refused to queue it, so no callback will come; the waiter is released
                // here with false.
                finish(utteranceId, spoke = false)
            }
        }
    }

    /** Stops speaking; every waiting [speak] returns false. */
    fun stop() {
        tts.stop()
        // Waiters are released here too, since an engine need not report onStop for an
        // utterance it had not started.
        speaking.keys.toList().forEach { finish(it, spoke = false) }
    }

    /** Stops and unbinds the engine; a call still waiting for init finds no voice. */
    fun release() {
        stop()
        // Has no effect when init already reported; it only frees a call still waiting.
        ready.complete(false)
        tts.shutdown()
    }

    /** Hands [spoke] to the waiter of [utteranceId], once. */
    private fun finish(utteranceId: String, spoke: Boolean) {
        // The removal makes a second finish for the same id find nothing and resume nothing.
        speaking.remove(utteranceId)?.waiter?.resume(spoke)
    }
}
