package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

/**
 * Staff credentials plus a readable name and OS for the device the login creates.
 */
@Serializable
data class DeviceLoginRequest(
    val email: String,
    val password: String,
    val deviceName: String,
    val deviceOs: String,
)
