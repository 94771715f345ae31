package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

/**
 * One line of an order; add-ons arrive as display names.
 */
@Serializable
data class OrderItemDto(
    val id: String,
    val name: String,
    val quantity: Int,
    val variantName: String?,
    val note: String?,
    val addOns: List<String>,
)
