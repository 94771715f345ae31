/*
 * Serializable wrapper that nests one mark-paid result under the "order" key.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MarkPaidResponse(
    val order: MarkPaidResultDto,
)
