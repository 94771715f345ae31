package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

/**
 * The order as the status update left it. The status stays a raw string; callers refresh the
 * list rather than read it.
 */
@Serializable
data class OrderStatusResultDto(
    val id: String,
    val status: String,
)
