/*
 * Serializable single success flag, which must be present when decoded since it has no default.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SimpleSuccessDto(
    val success: Boolean,
)
