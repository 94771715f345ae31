package com.welromex.dbs.mobile.ui.settings

import com.welromex.dbs.mobile.data.audio.AnnouncementSettings
import com.welromex.dbs.mobile.data.audio.SoundStatus
import com.welromex.dbs.mobile.data.repo.AudioSettings
import com.welromex.dbs.mobile.data.repo.ConnectionState

/**
 * Immutable snapshot for the settings screen; updates replace it with copy, so every field not
 * named in the copy keeps its value.
 */
data class SettingsUiState(
    val audio: AudioSettings? = null,
    /** True while a ring-seconds change is being saved. */
    val isSavingRing: Boolean = false,
    val lastSyncLabel: String? = null,
    val isLoggingOut: Boolean = false,
    val error: String? = null,
    val connectionState: ConnectionState = ConnectionState.CONNECTED,
    /**
     * Device-local announcement preferences, including the mute toggle.
     * Null until the first value arrives.
     */
    val announcement: AnnouncementSettings? = null,
    /** The app languages the picker offers. Empty until loaded. */
    val languages: List<LanguageRow> = emptyList(),
    /** The restaurant's languages. */
    val restaurantLanguages: List<String> = emptyList(),
    /** True while the sound test runs. */
    val isTestingSound: Boolean = false,
    /** Outcome of the most recent sound test; feeds [soundStatus]. */
    val soundOutcome: TestOutcome? = null,
    /** True while the test announcement runs. */
    val isTestingAnnouncement: Boolean = false,
    /** Outcome of the most recent test announcement. */
    val announcementOutcome: TestOutcome? = null,
) {
    /**
     * Whether the notification sound is on: muted wins, then a failed
     * sound test marks it unavailable, otherwise it is on.
     */
    val soundStatus: SoundStatus
        get() = when {
            // Checked first, so muted with a failed test still reads MUTED; a null announcement is
            // not treated as muted.
            announcement?.muted == true -> SoundStatus.MUTED
            // A null outcome means no test has run yet and reads ON; only an explicit failure
            // reads UNAVAILABLE.
            soundOutcome?.spoke == false -> SoundStatus.UNAVAILABLE
            else -> SoundStatus.ON
        }
}
