/*
 * Keeps the restaurant's kitchen and pickup switches current by polling the session endpoint while
 * consumers are registered. Calls to addConsumer and removeConsumer must come in pairs, and both
 * are synchronized so the count and the job change together. Each poll goes through refreshOnce,
 * which publishes to flags only on success.
 */
package com.welromex.dbs.mobile.data.repo

import com.welromex.dbs.mobile.data.network.RestaurantApi
import com.welromex.dbs.mobile.domain.DisplayRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs the kitchenEnabled + pickupEnabled flags of the restaurant session.
 *
 * Polling is reference-counted: the first consumer to subscribe starts a
 * 45s poll loop; the last consumer to unsubscribe cancels it.
 */
class RestaurantSessionRepository(
    private val api: RestaurantApi,
    private val appScope: CoroutineScope,
) {
    /**
     * Stays null until the first successful refresh, so observers must handle a missing value.
     */
    private val _flags = MutableStateFlow<RestaurantFlags?>(null)
    val flags: StateFlow<RestaurantFlags?> = _flags.asStateFlow()

    private var consumerCount = 0
    private var pollingJob: Job? = null

    @Synchronized
    fun addConsumer() {
        consumerCount += 1
        // A later consumer only raises the count, so going from 1 to 2 starts nothing new.
        if (pollingJob == null) {
            pollingJob = appScope.launch {
                while (isActive) {
                    refreshOnce()
                    delay(DisplayRules.RESTAURANT_FLAGS_POLL_INTERVAL_MS)
                }
            }
        }
    }

    @Synchronized
    fun removeConsumer() {
        // Extra removes clamp the count at zero, so a later add still starts polling.
        consumerCount = (consumerCount - 1).coerceAtLeast(0)
        if (consumerCount == 0) {
            pollingJob?.cancel()
            pollingJob = null
        }
    }

    suspend fun refreshOnce(): Result<RestaurantFlags> = runCatching {
        val env = api.session()
        RestaurantFlags(
            kitchenEnabled = env.restaurant.kitchenEnabled,
            pickupEnabled = env.restaurant.pickupEnabled,
        )
    }.onSuccess { _flags.value = it }
}
