/*
 * Serializable response that nests an OrderStatusResultDto under a single order field.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class OrderStatusUpdateResponse(
    val order: OrderStatusResultDto
)
