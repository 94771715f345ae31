/*
 * Serializable session record with a required kind and nullable restaurant and device names.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceSessionDto(
    val kind: String,
    val restaurantName: String?,
    val deviceName: String?,
)
