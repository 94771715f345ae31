/*
 * Serializable reply whose single flag reports whether the push token was registered.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class NativePushRegisterResponse(
    val registered: Boolean,
)
