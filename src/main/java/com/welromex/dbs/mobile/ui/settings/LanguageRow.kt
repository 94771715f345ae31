package com.welromex.dbs.mobile.ui.settings

import com.welromex.dbs.mobile.data.audio.VoiceAvailability

/** One announcement language the picker offers, with whether this device has a voice for it. */
data class LanguageRow(
    val code: String,
    val label: String,
    val availability: VoiceAvailability,
)
