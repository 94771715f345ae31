package com.welromex.dbs.mobile.data.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.PowerManager
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

private const val TAG = "ClipPlayer"

/**
 * Plays audio clips, a server URL or a cached file path, through [MediaPlayer]: one clip at a
 * time for alerts and announcements, plus one looping bed (the waiting track) beside it.
 */
class ClipPlayer(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Guards current and loop; players are released outside it.
     */
    private val lock = Any()

    /** The clip playing now and the caller waiting for it; null when none is. */
    private var current: Playback? = null

    /** The looping bed, if one is playing. */
    private var loop: MediaPlayer? = null

    private class Playback(
        val player: MediaPlayer,
        val waiter: CancellableContinuation<Boolean>,
    )

    /**
     * Plays [urlOrPath] once at [volume] (0–1) and returns true once it has played to the end;
     * false when it cannot be loaded or played, or is cut off by [stop] or by the next clip.
     * [onAudible] runs when playback starts.
     */
    suspend fun play(urlOrPath: String, volume: Float, onAudible: () -> Unit = {}): Boolean {
        // Only one clip plays at a time; the one replaced reports false to its caller.
        stop()
        return suspendCancellableCoroutine { waiter ->
            val player = newPlayer(volume)
            val playback = Playback(player, waiter)
            // Set before any listener is attached, so a stop() from another thread can already
            // find and end this clip.
            synchronized(lock) { current = playback }
            // Ends and releases the player without resuming; a cancelled caller needs no answer.
            waiter.invokeOnCancellation { end(playback) }
            player.setOnPreparedListener {
                // A clip stopped while it was still loading stays silent.
                synchronized(lock) {
                    if (current !== playback) return@setOnPreparedListener
                    it.start()
                }
                // Run outside the lock, so a slow callback does not hold up stop() or the next
                // clip.
                onAudible()
            }
            player.setOnCompletionListener {
                // end returns true only once, so completion, error, load failure, stop and
                // cancellation never resume the waiter twice.
                if (end(playback)) waiter.resume(true)
            }
            player.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "Clip failed ($what/$extra): $urlOrPath")
                if (end(playback)) waiter.resume(false)
                // True marks the error handled, so MediaPlayer does not also call the completion
                // listener.
                true
            }
            try {
                // A plain path or a URL both go through this one call.
                player.setDataSource(urlOrPath)
                player.prepareAsync()
            } catch (e: Exception) {
                Log.w(TAG, "Clip could not be loaded: $urlOrPath", e)
                if (end(playback)) waiter.resume(false)
            }
        }
    }

    /** Stops the clip playing now; its caller gets false. The looping bed is left alone. */
    fun stop() {
        // Taken and cleared under the lock, so of two racing stop() calls only one releases and
        // resumes.
        val stopped = synchronized(lock) { current.also { current = null } } ?: return
        stopped.player.release()
        stopped.waiter.resume(false)
    }

    /** Starts [url] looping at [volume], in place of any bed already playing. */
    fun startLoop(url: String, volume: Float) {
        // Only one bed at a time; the old one is released before the new one is built.
        stopLoop()
        val player = newPlayer(volume)
        player.isLooping = true
        synchronized(lock) { loop = player }
        player.setOnPreparedListener {
            // A bed replaced or stopped while it was still loading never starts.
            synchronized(lock) { if (loop === it) it.start() }
        }
        // A bed that fails just goes quiet; the announcement over it carries on.
        player.setOnErrorListener { _, what, extra ->
            Log.w(TAG, "Waiting track failed ($what/$extra): $url")
            endLoop(player)
            true
        }
        try {
            player.setDataSource(url)
            player.prepareAsync()
        } catch (e: Exception) {
            Log.w(TAG, "Waiting track could not be loaded: $url", e)
            endLoop(player)
        }
    }

    fun stopLoop() {
        val stopped = synchronized(lock) { loop.also { loop = null } } ?: return
        stopped.release()
    }

    fun release() {
        stop()
        stopLoop()
    }

    /**
     * Each clip and bed gets its own fresh player, released once when it ends.
     */
    private fun newPlayer(volume: Float) = MediaPlayer().apply {
        setAudioAttributes(ATTRIBUTES)
        setVolume(volume, volume)
        // Keeps the CPU awake while a clip plays, so the screen going dark does not cut it off.
        setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK)
    }

    /** Ends [playback] if it is still the current clip; true when this call ended it. */
    private fun end(playback: Playback): Boolean {
        synchronized(lock) {
            if (current !== playback) return false
            current = null
        }
        // Released outside the lock, matching stop().
        playback.player.release()
        return true
    }

    private fun endLoop(player: MediaPlayer) {
        synchronized(lock) {
            if (loop !== player) return
            loop = null
        }
        player.release()
    }

    private companion object {
        val ATTRIBUTES: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }
}
