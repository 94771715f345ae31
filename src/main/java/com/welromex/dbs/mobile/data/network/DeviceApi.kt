/*
 * Retrofit suspend endpoints for the device lifecycle: logging in, refreshing tokens, ending and
 * checking the session, getting a WebSocket ticket, and native push registration.
 */
package com.welromex.dbs.mobile.data.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface DeviceApi {
    @POST("api/device/mobile/login")
    suspend fun mobileLogin(
        @Body body: DeviceLoginRequest,
    ): DeviceLoginResponse

    @POST("api/device/token/refresh")
    suspend fun refresh(
        @Body body: TokenRefreshRequest,
    ): TokenRefreshResponse

    /**
     * Sends no body, so the request carries only what the HTTP client adds.
     */
    @POST("api/device/logout")
    suspend fun logout(): SimpleSuccessDto

    @GET("api/device/session")
    suspend fun session(): DeviceSessionDto

    @POST("api/device/ws/ticket")
    suspend fun wsTicket(): WsTicketResponse

    /** 註冊原生推播 */
    @POST("api/device/native-push/register")
    suspend fun registerNativePush(
        @Body body: NativePushRegisterRequest,
    ): NativePushRegisterResponse

    /**
     * Takes no body, unlike register, and returns the same response type.
     */
    @POST("api/device/native-push/unregister")
    suspend fun unregisterNativePush(): NativePushRegisterResponse
}
