package com.welromex.dbs.mobile.data.audio

/**
 * The staff-side announcement preferences.
 */
data class AnnouncementSettings(
    /** The staff-chosen language, or null to follow the restaurant's own set. */
    val languageOverride: String?,
    /** Playback volume, 0.0–1.0. */
    val volume: Float,
    /** Whether announcements are muted. */
    val muted: Boolean,
    /** Whether announcements are made automatically. */
    val autoAnnounce: Boolean,
) {
    /**
     * The languages to announce in: the override alone when one is set,
     * otherwise the restaurant's languages after sanitising.
     */
    fun languagesFor(restaurantLanguages: List<String>?): List<String> =
        languageOverride?.let { listOf(it) } ?: AnnounceLanguages.sanitise(restaurantLanguages)
}
