/*
 * Declares the restaurant backend calls as Retrofit suspend functions, each returning its decoded
 * body; the relative paths resolve against the client's base URL. Both audio calls return
 * AudioSettingsDto, so the PUT result can replace a copy fetched by audioSettings.
 */
package com.welromex.dbs.mobile.data.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface RestaurantApi {
    @GET("api/restaurant/dashboard")
    suspend fun dashboard(@Query("period") period: String): DashboardDto

    @GET("api/restaurant/orders")
    suspend fun orders(): OrdersResponse

    /**
     * orderId fills the {id} path segment, while the new status travels in the request body.
     */
    @PATCH("api/restaurant/orders/{id}/status")
    suspend fun updateOrderStatus(
        @Path("id") orderId: String,
        @Body body: OrderStatusUpdateRequest,
    ): OrderStatusUpdateResponse

    @POST("api/restaurant/orders/{id}/mark-paid")
    suspend fun markPaid(@Path("id") orderId: String): MarkPaidResponse

    @GET("api/restaurant/settings/audio")
    suspend fun audioSettings(): AudioSettingsDto

    @PUT("api/restaurant/settings/audio/timing")
    suspend fun setAudioTiming(@Body body: AudioTimingRequest): AudioSettingsDto

    @GET("api/restaurant/session")
    suspend fun session(): RestaurantSessionEnvelope
}
