package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

/**
 * Everything a successful login hands back; every key is required, so a partial answer fails
 * decoding and the login fails with it.
 */
@Serializable
data class DeviceLoginResponse(
    val accessToken: String,
    val refreshToken: String,
    val deviceId: String,
    val session: StaffSessionDto,
    val restaurant: RestaurantSummaryDto,
)
