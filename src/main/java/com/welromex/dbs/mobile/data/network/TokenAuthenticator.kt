package com.welromex.dbs.mobile.data.network

import com.welromex.dbs.mobile.data.SessionEvents
import com.welromex.dbs.mobile.data.TokenStore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Answers a 401 by refreshing the tokens once through api/device/token/refresh and retrying
 * with the new access token. When the server refuses the refresh, the stored session is cleared
 * and [SessionEvents.forceLogout] fires.
 */
class TokenAuthenticator(
    private val tokenStore: TokenStore,
    baseUrl: String,
) : Authenticator {

    /** Its own bare client, so the refresh call never comes back through this authenticator. */
    private val refreshApi: DeviceApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient())
        .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(DeviceApi::class.java)

    /**
     * Synchronized so that parallel 401s refresh once: the later ones find a token newer than
     * the one they sent and just retry with it, instead of spending the rotated refresh token.
     */
    @Synchronized
    override fun authenticate(route: Route?, response: Response): Request? {
        // A request that was already retried and still gets 401 is given up on.
        if (response.priorResponse != null) return null
        // No stored token means the session was already cleared, perhaps by another refresh, so
        // the call fails.
        val current = tokenStore.accessToken ?: return null
        // A missing header gives null, which differs from current, so the request is retried with
        // the stored token.
        val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
        // Another thread already refreshed; retry with its token without spending the refresh
        // token.
        if (sent != current) return response.request.withBearer(current)

        val refreshToken = tokenStore.refreshToken ?: return null
        val refreshed = try {
            // Blocks the OkHttp thread while holding the lock, so other 401s wait here for the
            // result.
            runBlocking { refreshApi.refresh(TokenRefreshRequest(refreshToken)) }
        } catch (e: HttpException) {
            // The server refused the refresh token: the session is over. A network failure is
            // not caught here and only fails this one call.
            tokenStore.clear()
            SessionEvents.emitForceLogout()
            return null
        }
        // Saved before returning, so a waiting 401 finds the new token at the check above.
        tokenStore.saveTokens(refreshed.accessToken, refreshed.refreshToken)
        return response.request.withBearer(refreshed.accessToken)
    }

    /**
     * header replaces any Authorization already on the request.
     */
    private fun Request.withBearer(token: String): Request =
        newBuilder().header("Authorization", "Bearer $token").build()
}
