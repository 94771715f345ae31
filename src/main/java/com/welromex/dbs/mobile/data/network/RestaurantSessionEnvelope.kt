package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

/**
 * The restaurant session sits under a "restaurant" key; decoding fails if it is absent.
 */
@Serializable
data class RestaurantSessionEnvelope(
    val restaurant: RestaurantSessionDto,
)
