package com.welromex.dbs.mobile.domain

/** Product-rule constants for the display surfaces. */
object DisplayRules {
    /**
     * Seconds a ring lasts when nothing overrides it.
     */
    const val DEFAULT_RING_SECONDS = 30
    /**
     * Failures in a row before the display reacts; a success resets the count.
     */
    const val CONSECUTIVE_FAILURE_THRESHOLD = 3

    // Polling intervals for the kitchen, pickup and restaurant-flag refreshes.
    const val KITCHEN_POLL_INTERVAL_MS = 3_000L
    /**
     * Pickup refreshes less often than the kitchen board's 3 s.
     */
    const val PICKUP_POLL_INTERVAL_MS = 5_000L
    /**
     * Flags change rarely, so 45 s keeps requests low.
     */
    const val RESTAURANT_FLAGS_POLL_INTERVAL_MS = 45_000L

    /** A ticket at least this old (in minutes) is a warning. */
    const val WARN_AFTER_MINUTES = 10
    /** A ticket at least this old (in minutes) is late. */
    const val LATE_AFTER_MINUTES = 20

    /**
     * How long a newly ready ticket is highlighted.
     */
    const val READY_FLASH_MS = 2_800L
}
