/*
 * Serializable request registering a push token; board is optional, defaulting to null.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class NativePushRegisterRequest(
    val platform: String,
    val appType: String,
    val token: String,
    val board: String? = null,
)
