package com.welromex.dbs.mobile.data.audio

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * After a short wait, starts the clip as a quieter looping bed unless audio
 * has already been heard.
 */
internal class WaitingTrackBed(
    private val audibleSeen: AtomicReference<Boolean?>,
    private val service: AnnouncementService,
    private val url: String,
    private val settings: AnnouncementSettings,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Checked once, after the delay; a cancelled caller never starts the bed, since delay gives up
     * on cancellation.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The 400 ms wait gives the other announcement routes a chance to mark audio as heard
        // first.
        delay(AnnouncementService.WAITING_TRACK_DELAY_MS)
        // Null counts as not yet heard, so the bed starts when no result has been recorded.
        if (audibleSeen.get() != true) {
            // The bed plays at 35% of the set volume, e.g. 0.8 gives 0.28.
            service.clipPlayer.startLoop(url, settings.volume * 0.35f)
        }
    }
}
