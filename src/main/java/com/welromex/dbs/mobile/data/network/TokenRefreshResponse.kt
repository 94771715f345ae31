package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

/**
 * Both tokens are required: the server rotates the refresh token on every refresh, so the old
 * one must be replaced.
 */
@Serializable
data class TokenRefreshResponse(
    val accessToken: String,
    val refreshToken: String,
)
