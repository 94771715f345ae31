package com.welromex.dbs.mobile.data.audio

/**
 * Whether the alert sound can be heard on this device.
 */
enum class SoundStatus {
    /** The sound played. */
    ON,

    /** Sound is muted in the app. */
    MUTED,

    /** Nothing could be played. */
    UNAVAILABLE,
}
