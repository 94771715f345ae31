/*
 * Carries the JSON reply of AnnounceApi.announceText, which has one required text field.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

/**
 * Decoded by ApiClientFactory's Json converter, which ignores unknown server fields.
 */
@Serializable
data class AnnounceTextResponse(
    val text: String
)
