/*
 * Holds fetched orders with their audio cue settings; an absent announceLanguages field decodes as
 * a list holding only "en".
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class OrdersResponse(
    val orders: List<OrderDto>,
    val restaurantOrderAudioUrl: String?,
    val kitchenOrderAudioUrl: String?,
    val kitchenOrderRingSeconds: Int,
    val announceLanguages: List<String> = listOf("en"),
)
