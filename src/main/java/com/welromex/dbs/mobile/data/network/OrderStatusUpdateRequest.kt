/*
 * Serializable body holding a status string and an optional cancelReason, null by default.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class OrderStatusUpdateRequest(
    val status: String,
    val cancelReason: String? = null
)
