package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

/**
 * Body of the refresh call; the refresh token is the only credential it carries.
 */
@Serializable
data class TokenRefreshRequest(
    val refreshToken: String,
)
