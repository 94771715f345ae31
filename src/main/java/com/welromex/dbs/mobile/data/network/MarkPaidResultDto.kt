/*
 * Serializable payment result where id and status are required and payment mode may be null.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MarkPaidResultDto(
    val id: String,
    val paymentStatus: String,
    val paymentMode: String?,
)
