package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

/**
 * Which boards the restaurant has switched on; both flags are required.
 */
@Serializable
data class RestaurantSessionDto(
    val kitchenEnabled: Boolean,
    val pickupEnabled: Boolean,
)
