package com.welromex.dbs.mobile.data.repo

/** Ring duration and audio track URLs for kitchen order alerts. */
data class AudioSettings(
    val kitchenOrderRingSeconds: Int,
    val kitchenOrderAudioUrl: String?,
    val waitingTrackAudioUrl: String?,
)
