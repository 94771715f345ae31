package com.welromex.dbs.mobile.data.audio

/**
 * What the device's own text-to-speech voice can do for one announcement language.
 */
enum class VoiceAvailability {
    /** A voice is installed and can speak the language now. */
    AVAILABLE,

    /** The engine knows the language, but its voice data is not installed yet. */
    MISSING_DATA,

    /** The device cannot speak the language at all. */
    UNSUPPORTED,
}
