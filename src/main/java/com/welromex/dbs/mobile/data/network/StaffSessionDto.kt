/*
 * Serializable staff session record whose five strings are all non-null and required when decoded.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffSessionDto(
    val userId: String,
    val restaurantId: String,
    val email: String,
    val name: String,
    val role: String,
)
