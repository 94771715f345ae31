package com.welromex.dbs.mobile.data.audio

/**
 * The route that produced the audio that was heard.
 */
enum class AnnouncementProvider {
    /** The device's own voice. */
    DEVICE_VOICE,

    /** A saved clip. */
    CACHED_CLIP,

    /** Audio from the server. */
    SERVER_AUDIO,
}
