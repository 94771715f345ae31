package com.welromex.dbs.mobile.data.network

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Served through the plain client in ApiClientFactory, so requests carry no bearer token.
 */
interface AnnounceApi {
    /**
     * Получить текст для озвучки номера заказа.
     * [lang] — язык сообщения.
     * [orderNumber] — номер заказа.
     * [name] — имя (опционально).
     */
    @GET("api/order/announce-text")
    suspend fun announceText(
        @Query("lang") lang: String,
        @Query("orderNumber") orderNumber: Int,
        @Query("name") name: String? = null,
    ): AnnounceTextResponse
}
