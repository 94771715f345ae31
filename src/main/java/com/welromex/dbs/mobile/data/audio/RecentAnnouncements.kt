package com.welromex.dbs.mobile.data.audio

import android.os.SystemClock

/**
 * Remembers which order was announced in which language in the last [WINDOW_MS], so an order
 * that reaches the ready lane through more than one path in quick succession is spoken once.
 */
class RecentAnnouncements {

    /** When each "order|language" pair was last announced, on the elapsed-realtime clock. */
    private val announcedAt = HashMap<String, Long>()

    /**
     * Records [orderNumber] in [lang] and returns true, unless that pair was already recorded
     * within the window, in which case it returns false and the window is not extended.
     */
    @Synchronized
    fun markIfFresh(orderNumber: Int, lang: String): Boolean {
        // Elapsed realtime, so a change to the wall clock neither shortens nor stretches the
        // window.
        val now = SystemClock.elapsedRealtime()
        // Expired pairs are dropped on every call, so the map holds only the current window.
        announcedAt.values.removeAll { now - it >= WINDOW_MS }
        val key = "$orderNumber|$lang"
        // The old time is kept: announced at 0 s and again at 20 s gives false, at 31 s true
        // again.
        if (key in announcedAt) return false
        announcedAt[key] = now
        return true
    }

    private companion object {
        /**
         * 30 seconds.
         */
        const val WINDOW_MS = 30_000L
    }
}
