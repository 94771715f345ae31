package com.welromex.dbs.mobile.data.audio

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Plays the alert sound: the notification clip when available, falling back to the
 * synthesized damru cue. Honors mute, user volume, and ring duration.
 */
class AlertSound(
    private val clipPlayer: ClipPlayer,
    private val preferences: AnnouncementPreferences,
    private val scope: CoroutineScope,
) {
    private var ringing: Job? = null

    /** Live mute state. */
    val isMuted: StateFlow<Boolean> = preferences.state
        .map { it.muted }
        .stateIn(scope, SharingStarted.Eagerly, preferences.current.muted)

    fun setMuted(muted: Boolean) {
        preferences.setMuted(muted)
        // Muting also cuts off a ring already in progress.
        if (muted) stop()
    }

    /**
     * Rings the sound for [seconds] (clamped to 1..300), repeating every [RING_INTERVAL_MS].
     * Cancelled by [stop].
     */
    fun ring(audioUrl: String?, seconds: Int) {
        // Read once, so mute or volume changes during a ring only take effect on the next ring()
        // call.
        val settings = preferences.current
        if (settings.muted) {
            Log.d("AlertSound", "[DBS] Current screen: KITCHEN — [DBS] Playing notification sound: skipped (muted)")
            return
        }
        Log.d("AlertSound", "[DBS] Current screen: KITCHEN — [DBS] Playing notification sound: yes (${seconds}s)")
        // Cancels any earlier ring and clip so that only one ringing loop ever runs.
        stop()
        ringing = scope.launch {
            // The window starts when the coroutine runs and is clamped to 1..300 s, so 0 rings for
            // 1000 ms and 600 for 300000 ms. A pass that begins before the deadline still
            // finishes.
            val endAt = System.currentTimeMillis() + seconds.coerceIn(1, 300) * 1000L
            while (isActive && System.currentTimeMillis() < endAt) {
                playOnce(audioUrl, settings.volume)
                delay(RING_INTERVAL_MS)
            }
        }
    }

    /** Plays the sound one-shot at the given volume — clip when available, else the damru cue. */
    suspend fun playOnce(audioUrl: String?, volume: Float = preferences.current.volume) {
        // A null URL or a false result from the clip player falls back to the damru cue.
        if (audioUrl != null && clipPlayer.play(audioUrl, volume)) return
        ToneSynth.play(ToneSynth.damru(0.9f * volume))
        delay(DAMRU_DURATION_MS)
    }

    fun stop() {
        ringing?.cancel()
        ringing = null
        clipPlayer.stop()
    }

    /** Plays once and reports whether sound is on. */
    suspend fun test(audioUrl: String?): SoundStatus {
        val settings = preferences.current
        if (settings.muted) return SoundStatus.MUTED
        if (audioUrl != null && clipPlayer.play(audioUrl, settings.volume)) return SoundStatus.ON
        // Falls back to the damru cue; any failure while playing it reports UNAVAILABLE.
        return runCatching {
            ToneSynth.play(ToneSynth.damru(settings.volume * 0.9f))
            delay(DAMRU_DURATION_MS)
            SoundStatus.ON
        }.getOrDefault(SoundStatus.UNAVAILABLE)
    }

    private companion object {
        const val RING_INTERVAL_MS = 900L
        const val DAMRU_DURATION_MS = 850L
    }
}
