package com.welromex.dbs.mobile.data.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Synthesises the fallback alert cue, a damru's rattle, and plays it through [AudioTrack] when
 * no notification clip can be played.
 */
object ToneSynth {

    /**
     * 22,050 samples per second, mono.
     */
    private const val SAMPLE_RATE = 22_050

    /** Length of the cue; AlertSound waits a little longer than this after [play]. */
    private const val CUE_MS = 800

    /** Quiet time kept after the last strike so it can ring out. */
    private const val TAIL_MS = 200

    /** The track of the last cue, released when it ends or when the next cue starts. */
    private var current: AudioTrack? = null

    /**
     * The damru cue as 16-bit mono PCM at [volume] (0–1): strikes alternating between a high and
     * a low head, each gap shorter than the last, like a drum twisted faster and faster.
     */
    fun damru(volume: Float): ShortArray {
        // 22,050 × 800 / 1000 = 17,640 samples.
        val mix = FloatArray(SAMPLE_RATE * CUE_MS / 1000)
        // A fixed seed, so the bead clicks sound the same every time.
        val random = Random(7)
        var strikeMs = 0.0
        // Gaps shrink 120, 102, 86.7, 73.7 ms and so on; strikes fall at 0, 120, 222, 308.7 … 582
        // ms, nine in all, the last before 600 ms.
        var gapMs = 120.0
        var high = true
        while (strikeMs <= CUE_MS - TAIL_MS) {
            val start = (strikeMs * SAMPLE_RATE / 1000).toInt()
            val headHz = if (high) 440.0 else 330.0
            var phase = 0.0
            for (i in start until mix.size) {
                val t = (i - start).toDouble() / SAMPLE_RATE
                val body = exp(-t / 0.045)
                // With a 45 ms decay this ends a strike after about 311 ms (0.045 × ln 1000), well
                // before the buffer runs out.
                if (body < 0.001) break
                // The skin's pitch bends down just after the strike.
                phase += 2 * PI * headHz * (1 + 0.5 * exp(-t / 0.01)) / SAMPLE_RATE
                val click = exp(-t / 0.004) * (random.nextFloat() * 2 - 1)
                // Strikes ring into each other and are added, so the mix can exceed 1.
                mix[i] += (0.75 * body * sin(phase) + 0.25 * click).toFloat()
            }
            strikeMs += gapMs
            gapMs *= 0.85
            high = !high
        }
        // Clamped so overlapping strikes that sum past full scale clip instead of wrapping round.
        return ShortArray(mix.size) { i ->
            (mix[i] * volume * Short.MAX_VALUE)
                .coerceIn(Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat())
                .toInt()
                .toShort()
        }
    }

    /**
     * Starts [pcm] (16-bit mono, as [damru] makes it) playing and returns at once: the whole cue
     * is handed to a static track, which plays it out on its own.
     */
    @Synchronized
    fun play(pcm: ShortArray) {
        // Any cue still playing is cut off, so only one cue sounds at a time.
        current?.release()
        current = null
        // Two bytes per sample.
        val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(pcm)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(bytes.capacity())
            .build()
        try {
            // In static mode the whole cue is written before play.
            track.write(bytes.array(), 0, bytes.capacity())
            // Mono, so the sample count is the frame count and the marker falls on the last frame.
            track.setNotificationMarkerPosition(pcm.size)
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(finished: AudioTrack) {
                    release(finished)
                }

                override fun onPeriodicNotification(playing: AudioTrack) = Unit
            })
            track.play()
        } catch (e: Exception) {
            // A track that could not start is released here; the caller sees the failure.
            track.release()
            throw e
        }
        // Stored only once play has started; a failed track never becomes current.
        current = track
    }

    @Synchronized
    private fun release(track: AudioTrack) {
        if (current === track) current = null
        track.release()
    }
}
