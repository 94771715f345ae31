package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

/**
 * Status and placedAt stay raw strings, so Order.fromOrNull can skip an order it cannot read
 * instead of failing the whole list. The nullable fields have no default and must be present.
 */
@Serializable
data class OrderDto(
    val id: String,
    val orderNumber: Int,
    val status: String,
    val paymentStatus: String,
    val customerName: String,
    val tableLabel: String?,
    val note: String?,
    /** ISO-8601 instant, e.g. "2024-05-01T12:00:00Z". */
    val placedAt: String,
    val items: List<OrderItemDto>,
)
