package com.welromex.dbs.mobile.data.audio

/**
 * The outcome of announcing one prompt. Only a [Spoke] result means anything
 * was heard.
 */
sealed interface AnnouncementResult {
    /**
     * Every outcome carries the language, so describe can always name it, even for failures.
     */
    val lang: String

    /** Audio played in [lang], through [provider]. */
    data class Spoke(
        override val lang: String,
        val provider: AnnouncementProvider,
    ) : AnnouncementResult

    /** Announcements are muted. */
    data class Muted(override val lang: String) : AnnouncementResult

    /**
     * No voice is available for [lang]. [canInstall] says whether one could be
     * installed on this device.
     */
    data class NoVoice(
        override val lang: String,
        val canInstall: Boolean,
    ) : AnnouncementResult

    /**
     * The server audio could not be obtained. [httpCode] is null when the
     * server could not be reached at all.
     */
    data class ServerUnavailable(
        override val lang: String,
        val httpCode: Int?,
    ) : AnnouncementResult

    /** The announcement failed for [reason]. */
    data class Failed(
        override val lang: String,
        val reason: String,
    ) : AnnouncementResult

    /** True only for a [Spoke] result. */
    val spoke: Boolean get() = this is Spoke

    /**
     * One short plain-English sentence describing the outcome.
     */
    fun describe(): String {
        // The label is computed once up front, though Failed and Muted do not use it.
        val label = AnnounceLanguages.labelFor(lang)
        return when (this) {
            is Spoke -> when (provider) {
                AnnouncementProvider.DEVICE_VOICE -> "Announcement playing — $label (device voice)"
                AnnouncementProvider.CACHED_CLIP -> "Announcement playing — $label (saved clip)"
                AnnouncementProvider.SERVER_AUDIO -> "Announcement playing — $label (server audio)"
            }
            is NoVoice -> if (canInstall) {
                "No $label voice installed on this device"
            } else {
                "This device cannot speak $label"
            }
            is ServerUnavailable -> when (httpCode) {
                // A 503 is read as announcement audio not being set up, regardless of language, so
                // its message omits the label.
                503 -> "Announcement audio is not configured on the server"
                // A 502 is read as the server failing to produce this language's audio.
                502 -> "The server could not produce $label audio"
                // A null code means no HTTP response arrived at all, as opposed to an error
                // status.
                null -> "Could not reach the server for $label audio"
                else -> "Server returned $httpCode for $label audio"
            }
            is Failed -> "Announcement failed — $reason"
            is Muted -> "Announcements are muted"
        }
    }
}
