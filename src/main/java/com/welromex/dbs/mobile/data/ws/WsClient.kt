package com.welromex.dbs.mobile.data.ws

import com.welromex.dbs.mobile.data.network.DeviceApi
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Long-lived WebSocket client for `/api/ws/connect`.
 *
 * Auth uses a ticket: each connect attempt first fetches a fresh ticket via REST and then upgrades
 * the socket. The connection loop is REF-COUNTED: it exists only while at least one consumer holds
 * a reference, and it is cancelled when the last consumer is released.
 *
 * Reconnect is exponential backoff (1s base, cap 30s) with jitter that RESETS after the first stable
 * connection. A PING control frame is answered with PONG. Backend event frames are relayed onto
 * [events]; [disconnects] signals a dropped connection so the consumer can re-fetch state after a gap.
 */
class WsClient(
    private val deviceApi: DeviceApi,
    private val webSocketClient: OkHttpClient,
    wsBaseUrl: String,
    private val appScope: CoroutineScope,
) {
    // Derive the endpoint from the configured base, mapping ws(s) to http(s) and appending
    // /api/ws/connect.
    private val connectUrl: HttpUrl = run {
        // Only the scheme is mapped. Any path on the base is kept, and the trailing slash is
        // trimmed to avoid "//api".
        val http = wsBaseUrl.trimEnd('/').replaceFirst("wss://", "https://").replaceFirst("ws://", "http://")
        (http + "/api/ws/connect").toHttpUrl()
    }

    private val json = Json { ignoreUnknownKeys = true }

    // Sync-relevant event notifications for the consumer (payload-agnostic).
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    // Emitted when a connection drops, so the consumer can re-fetch state to cover missed events.
    private val _disconnects = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val disconnects: SharedFlow<Unit> = _disconnects.asSharedFlow()

    private var loopJob: Job? = null
    private var consumerCount = 0

    /** Registers a consumer; starts the connection loop on the first reference. */
    @Synchronized
    fun addConsumer() {
        consumerCount++
        if (loopJob == null) loopJob = appScope.launch { connectionLoop() }
    }

    /** Releases a consumer; stops the connection loop when no references remain. */
    @Synchronized
    fun removeConsumer() {
        // The floor of zero means an extra release cannot push the count negative. If it could, a
        // later addConsumer would not be counted properly.
        consumerCount = (consumerCount - 1).coerceAtLeast(0)
        if (consumerCount == 0) {
            loopJob?.cancel()
            loopJob = null
            // Reset the counter so the next loop started by addConsumer begins at the shortest
            // delay.
            attempt.set(0)
        }
    }

    private val attempt = AtomicInteger(0)

    private suspend fun connectionLoop() {
        while (coroutineContext.isActive) {
            // A failed ticket fetch counts as a dropped connection. It signals a disconnect and
            // backs off like a closed socket.
            val ticket = runCatching { deviceApi.wsTicket().ticket }.getOrNull()
            if (ticket == null) {
                _disconnects.tryEmit(Unit)
                delay(backoffMs(attempt.incrementAndGet()))
                continue
            }

            val closed = CompletableDeferred<Unit>()
            val request = Request.Builder().url(connectUrl.newBuilder().addQueryParameter("ticket", ticket).build()).build()
            val socket = webSocketClient.newWebSocket(request, Listener(closed))
            try {
                closed.await() // suspend until this connection ends
            } finally {
                // Cancelling in finally tears the socket down even when the loop is cancelled
                // mid-await. Otherwise the connection would outlive its consumers.
                socket.cancel()
            }

            // If cancellation ended the wait, return without emitting a disconnect or sleeping.
            // That path belongs to removeConsumer, not to a dropped connection.
            if (!coroutineContext.isActive) return
            _disconnects.tryEmit(Unit)
            delay(backoffMs(attempt.incrementAndGet()))
        }
    }

    /** attempt 1 → ~2s, 2 → ~4s, 3 → ~8s, 4 → ~16s, 5+ → ~30s cap, plus jitter. */
    private fun backoffMs(attemptNumber: Int): Long {
        // The shift count is clamped to 1..5, so the delays are 1000 shl 1 = 2000 ms up to 1000
        // shl 5 = 32000 ms, which is capped to 30000 ms. The base of zero shifts (1s) is never
        // used.
        val base = (1000L shl attemptNumber.coerceIn(1, 5)).coerceAtMost(MAX_BACKOFF_MS)
        return base + Random.nextLong(JITTER_MS)
    }

    private inner class Listener(private val closed: CompletableDeferred<Unit>) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // onOpen runs on an OkHttp thread, so the counter is atomic rather than guarded by the
            // class lock.
            attempt.set(0) // stable connection — reset so the next drop backs off from the base again
            _events.tryEmit(Unit) // re-sync on (re)connect to cover anything missed
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that cannot be parsed are dropped silently. They neither trigger a refetch
            // nor close the socket.
            val frame = runCatching { json.decodeFromString(WsFrame.serializer(), text) }.getOrNull() ?: return
            when (frame.type) {
                "PING" -> webSocket.send(PONG_FRAME)
                else -> _events.tryEmit(Unit) // any other frame signals an event; refetch
            }
        }

        /**
         * Answer the server's close with a normal close (1000). onClosed then completes the
         * deferred and the loop reconnects.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            closed.complete(Unit)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Failure also completes the deferred, so the loop reconnects after any error.
            // Completing it twice is harmless.
            closed.complete(Unit)
        }
    }

    private companion object {
        const val MAX_BACKOFF_MS = 30_000L
        const val JITTER_MS = 500L
        const val PONG_FRAME = """{"type":"PONG"}"""
    }
}
