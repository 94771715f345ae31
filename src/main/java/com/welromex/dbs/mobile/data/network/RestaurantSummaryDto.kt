/*
 * Serializable restaurant name plus a branch that may be null.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RestaurantSummaryDto(
    val name: String,
    val branch: String?,
)
