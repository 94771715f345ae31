/*
 * Reads and updates the kitchen audio settings through the API, turning each response into
 * AudioSettings wrapped in a Result.
 */
package com.welromex.dbs.mobile.data.repo

import com.welromex.dbs.mobile.data.network.AudioTimingRequest
import com.welromex.dbs.mobile.data.network.RestaurantApi

class SettingsRepository(private val api: RestaurantApi) {

    suspend fun loadAudioSettings(): Result<AudioSettings> = runCatching {
        val dto = api.audioSettings()
        AudioSettings(
            dto.kitchenOrderRingSeconds,
            dto.kitchenOrderAudioUrl,
            dto.waitingTrackAudioUrl,
        )
    }

    /**
     * Builds its value from the server's reply rather than the requested seconds, and errors come
     * back as Result failures.
     */
    suspend fun setRingSeconds(seconds: Int): Result<AudioSettings> = runCatching {
        val dto = api.setAudioTiming(AudioTimingRequest(seconds))
        AudioSettings(
            dto.kitchenOrderRingSeconds,
            dto.kitchenOrderAudioUrl,
            dto.waitingTrackAudioUrl,
        )
    }
}
