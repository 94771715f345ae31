package com.welromex.dbs.mobile.data.audio

import android.util.Log
import com.welromex.dbs.mobile.data.network.AnnounceApi
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException

/**
 * Log tag shared by announcement code in this file.
 */
private const val TAG = "AnnouncementService"

/**
 * Processes announcements one job at a time, in order, on a single worker.
 *
 * Per language the service decides how to speak:
 *   1. device voice       — used when the TTS engine reports the language as available
 *   2. cached clip        — a clip previously fetched from the server
 *   3. server audio       — a clip rendered and downloaded from the backend
 * and reports which path it took.
 *
 * [cancelOrder] pulls a single order out of the queue and stops it if it is the
 * one speaking.
 */
class AnnouncementService(
    private val tts: TtsEngine,
    internal val clipPlayer: ClipPlayer,
    private val clipCache: AnnounceClipCache,
    private val preferences: AnnouncementPreferences,
    private val announceApi: AnnounceApi,
    private val httpClient: OkHttpClient,
    private val apiBaseUrl: String,
    private val scope: CoroutineScope,
) {

    private val queue = Channel<AnnouncementJob>(capacity = MAX_QUEUE)
    private var worker: Job? = null
    private val recentlyAnnounced = RecentAnnouncements()

    /** The order currently being spoken, so it can be interrupted by [cancelOrder]. */
    @Volatile private var currentOrderNumber: Int? = null

    /** Orders asked to stop speaking — [cancelOrder] adds, the worker checks and honours. */
    private val cancelledOrders: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()

    init {
        start()
    }

    private fun start() {
        // Calling this again while the worker is active does not start a second consumer, which
        // keeps jobs in strict order.
        if (worker?.isActive == true) return
        worker = scope.launch(Dispatchers.Default) {
            for (job in queue) {
                // A failing job is logged and the loop moves on, so one bad announcement never
                // stops the worker.
                runCatching { process(job) }
                    .onFailure { Log.w(TAG, "Announcement job failed", it) }
            }
        }
    }

    /**
     * Announce an order in every requested language. Skips silently when
     * auto-announce is off or every language was announced recently.
     */
    fun announceReady(
        orderNumber: Int,
        customerName: String?,
        restaurantLanguages: List<String>?,
        waitingTrackUrl: String? = null,
    ) {
        val settings = preferences.current
        // Settings are read on each call, so toggling auto-announce applies to the next order.
        if (!settings.autoAnnounce) return

        val languages = settings.languagesFor(restaurantLanguages)
            .filter { recentlyAnnounced.markIfFresh(orderNumber, it) }
        if (languages.isEmpty()) return

        enqueue(
            AnnouncementJob(
                orderNumber = orderNumber,
                name = customerName?.takeIf { it.isNotBlank() },
                languages = languages,
                waitingTrackUrl = waitingTrackUrl,
                ignoreMute = false,
                completion = null,
            ),
        )
    }

    /**
     * Speak one short test line in [lang], bypassing the mute setting, and report
     * which provider voiced it.
     */
    suspend fun testAnnouncement(lang: String): AnnouncementResult {
        // Completed exactly once, by enqueue on overflow, by cancelOrder, or by process. The
        // waiter never hangs while the job is queued or running.
        val completion = CompletableDeferred<List<AnnouncementResult>>()
        val accepted = enqueue(
            AnnouncementJob(
                orderNumber = TEST_ORDER_NUMBER,
                name = null,
                languages = listOf(lang),
                waitingTrackUrl = null,
                ignoreMute = true,
                completion = completion,
            ),
        )
        // A full queue is reported right away instead of suspending the caller.
        if (!accepted) {
            return AnnouncementResult.Failed(lang, "the announcement queue is full")
        }
        // An empty list means the test was cancelled before any language produced a result.
        return completion.await().firstOrNull()
            ?: AnnouncementResult.Failed(lang, "no result produced")
    }

    /** What the device voice can do for [lang]. */
    suspend fun voiceAvailability(lang: String): VoiceAvailability = tts.availabilityOf(lang)

    suspend fun cacheStats(): AnnounceClipCache.CacheStats = clipCache.stats()

    suspend fun clearCache() {
        clipCache.clear()
    }

    /** Stop the current speech and empty the queue. */
    fun cancelAll() {
        tts.stop()
        clipPlayer.stop()
        // Drained jobs are discarded without completing their waiters, so a testAnnouncement
        // caller in the queue keeps waiting.
        while (queue.tryReceive().isSuccess) Unit
    }

    /**
     * Stop [orderNumber] from being spoken: queued requests for it are removed
     * (their waiters get a failure) and it is interrupted if it is playing now.
     */
    fun cancelOrder(orderNumber: Int) {
        // Marked before the queue is drained, so a job the worker has already taken sees the flag
        // at its next language or provider check and stops there.
        cancelledOrders.add(orderNumber)

        val kept = mutableListOf<AnnouncementJob>()
        while (true) {
            val job = queue.tryReceive().getOrNull() ?: break
            if (job.orderNumber == orderNumber) {
                job.completion?.complete(job.languages.map {
                    AnnouncementResult.Failed(it, reason = "order marked picked up")
                })
            } else {
                kept += job
            }
        }
        // Surviving jobs are put back in their original order. The queue was just emptied by this
        // call, so MAX_QUEUE room is free unless another caller enqueues in between.
        kept.forEach { queue.trySend(it) }

        // The queue holds only jobs not yet started, so the job being processed now can only be
        // stopped by halting playback. The worker then sees the flag and returns null.
        if (currentOrderNumber == orderNumber) {
            tts.stop()
            clipPlayer.stop()
        }
    }

    fun release() {
        cancelAll()
        worker?.cancel()
        worker = null
        // After close, trySend fails, so enqueue reports queue full for later calls.
        queue.close()
        tts.release()
        clipPlayer.release()
    }

    // ------------------------------------------------------------------------

    private fun enqueue(job: AnnouncementJob): Boolean {
        val accepted = queue.trySend(job).isSuccess
        if (!accepted) {
            Log.w(TAG, "Announcement queue full — dropping order ${job.orderNumber}")
            job.completion?.complete(
                listOf(AnnouncementResult.Failed(job.languages.firstOrNull().orEmpty(), reason = "queue full")),
            )
        }
        return accepted
    }

    private suspend fun process(job: AnnouncementJob) {
        val settings = preferences.current
        // A test job sets ignoreMute, so the voice can be checked while announcements are muted.
        if (settings.muted && !job.ignoreMute) {
            Log.d(TAG, "[DBS] Current screen: PICKUP — [DBS] Playing notification sound: skipped (muted)")
            job.completion?.complete(job.languages.map { AnnouncementResult.Muted(it) })
            return
        }
        Log.d(TAG, "[DBS] Current screen: PICKUP — [DBS] Playing notification sound: yes")

        // Stops the waiting track the first time any announcement becomes audible.
        val audibleStarted = AtomicReference<Boolean?>(false)
        // Runs on the first audible moment of any language and stops the waiting-track loop only
        // once. The same flag is shared with the track coroutine.
        val stopLoopOnce = {
            if (audibleStarted.get() != true) {
                audibleStarted.set(true)
                clipPlayer.stopLoop()
            }
        }
        val waitingTrackLoop = job.waitingTrackUrl?.let { url ->
            scope.launch(block = WaitingTrackBed(audibleStarted, this, url, settings))
        }

        val results = mutableListOf<AnnouncementResult>()
        // Set only while this job is being processed, so cancelOrder interrupts playback just for
        // the order being spoken now.
        currentOrderNumber = job.orderNumber
        try {
            for (lang in job.languages) {
                if (job.orderNumber in cancelledOrders) break
                // A null result means the order was cancelled. The remaining languages are
                // skipped, and the results gathered so far are still passed to the waiter.
                val result = speakOne(lang, job, settings, onAudible = stopLoopOnce) ?: break
                results += result
            }
        } finally {
            currentOrderNumber = null
            // The flag is cleared when the job ends, so a later announceReady for the same order
            // number is not blocked by an old cancel.
            cancelledOrders.remove(job.orderNumber)
        }
        // Cancelling the coroutine and stopping the loop both happen here, so the track ends
        // whether it never became audible or was still queued to start.
        waitingTrackLoop?.cancel()
        clipPlayer.stopLoop()
        job.completion?.complete(results)
    }

    /** Returns null if the order was cancelled mid-announcement. */
    private suspend fun speakOne(
        lang: String,
        job: AnnouncementJob,
        settings: AnnouncementSettings,
        onAudible: () -> Unit,
    ): AnnouncementResult? {
        fun cancelled(): Boolean = job.orderNumber in cancelledOrders

        // 1. Device voice — the preferred path for every language.
        if (cancelled()) return null
        val availability = tts.availabilityOf(lang)
        // Text is fetched only when the device voice can speak it. If the fetch or the speak call
        // fails, the code falls through to the clip paths. English has no clip paths.
        if (availability == VoiceAvailability.AVAILABLE) {
            val text = fetchText(lang, job.orderNumber, job.name)
            if (text != null && tts.speak(text, lang, settings.volume, onAudible)) {
                if (cancelled()) return null
                return AnnouncementResult.Spoke(lang, AnnouncementProvider.DEVICE_VOICE)
            }
        }
        if (cancelled()) return null

        // English has no clip fallback; report the missing device voice.
        val isServerLanguage = lang != "en"
        if (!isServerLanguage) {
            // canInstall tells the caller whether installing voice data would let the device
            // voice speak this language.
            return AnnouncementResult.NoVoice(lang, canInstall = availability == VoiceAvailability.MISSING_DATA)
        }

        // 2. A clip cached by an earlier call.
        clipCache.get(lang, job.orderNumber, job.name)?.let { clip ->
            val played = clipPlayer.play(clip.absolutePath, settings.volume, onAudible)
            if (cancelled()) return null
            if (played) return AnnouncementResult.Spoke(lang, AnnouncementProvider.CACHED_CLIP)
            // Drop the clip that could not be played.
            clip.delete()
            return AnnouncementResult.Failed(lang, "saved clip could not be played")
        }
        if (cancelled()) return null

        // 3. Server-rendered audio.
        val fetched = fetchClip(lang, job.orderNumber, job.name)
        return when (fetched) {
            is ClipFetch.Ok -> {
                // A failed cache write leaves clip null, and the result becomes Failed rather than
                // a retry.
                val clip = clipCache.put(lang, job.orderNumber, job.name, fetched.bytes)
                val played = clip != null && clipPlayer.play(clip.absolutePath, settings.volume, onAudible)
                if (cancelled()) null
                else if (played) AnnouncementResult.Spoke(lang, AnnouncementProvider.SERVER_AUDIO)
                else AnnouncementResult.Failed(lang, "server audio could not be played")
            }
            is ClipFetch.HttpError -> AnnouncementResult.ServerUnavailable(lang, httpCode = fetched.code)
            is ClipFetch.NetworkError -> AnnouncementResult.ServerUnavailable(lang, httpCode = null)
        }
    }

    private suspend fun fetchText(lang: String, orderNumber: Int, name: String?): String? =
        runCatching { announceApi.announceText(lang, orderNumber, name).text }
            .onFailure { Log.w(TAG, "announce-text failed for $lang (http=${(it as? HttpException)?.code()})", it) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }

    internal suspend fun fetchClip(lang: String, orderNumber: Int, name: String?): ClipFetch =
        withContext(Dispatchers.IO) {
            // An unparseable base URL is reported as a network error, so the caller sees
            // ServerUnavailable with no code.
            val url = audioUrl(lang, orderNumber, name) ?: return@withContext ClipFetch.NetworkError
            runCatching {
                httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) return@withContext ClipFetch.HttpError(response.code)
                    val bytes = response.body!!.bytes()
                    // A successful reply with an empty body is treated as an HTTP error with that
                    // code, so empty audio is never cached.
                    if (bytes.isEmpty()) ClipFetch.HttpError(response.code) else ClipFetch.Ok(bytes)
                }
            }.getOrElse {
                Log.w(TAG, "announce-audio fetch failed for $lang", it)
                ClipFetch.NetworkError
            }
        }

    private fun audioUrl(lang: String, orderNumber: Int, name: String?): HttpUrl? {
        // The trailing slash is trimmed so the added path segments do not produce an empty
        // segment.
        val base = apiBaseUrl.trimEnd('/').toHttpUrlOrNull() ?: return null
        val builder = base.newBuilder()
            .addPathSegments("api/order/announce-audio")
            .addQueryParameter("lang", lang)
            .addQueryParameter("orderNumber", orderNumber.toString())
        if (name != null) builder.addQueryParameter("name", name)
        return builder.build()
    }

    private class AnnouncementJob(
        val orderNumber: Int,
        val name: String?,
        val languages: List<String>,
        val waitingTrackUrl: String?,
        val ignoreMute: Boolean,
        val completion: CompletableDeferred<List<AnnouncementResult>>?,
    )

    internal sealed interface ClipFetch {
        data class Ok(val bytes: ByteArray) : ClipFetch
        data class HttpError(val code: Int) : ClipFetch
        data object NetworkError : ClipFetch
    }

    internal companion object {
        /** Order number used for test announcements. */
        const val TEST_ORDER_NUMBER = 42

        /** Delay before the waiting track starts. */
        const val WAITING_TRACK_DELAY_MS = 400L

        /** Capacity of the announcement queue. */
        const val MAX_QUEUE = 20
    }
}
