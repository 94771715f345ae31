package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

/**
 * All four keys must be present. The URLs may be null but not missing, because none has a default.
 */
@Serializable
data class AudioSettingsDto(
    val kitchenOrderAudioUrl: String?,
    val restaurantOrderAudioUrl: String?,
    /** URL трека ожидания. */
    val waitingTrackAudioUrl: String?,
    /** Время звонка о заказе на кухне, сек. */
    val kitchenOrderRingSeconds: Int
)
