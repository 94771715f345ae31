/*
 * Stamps every outgoing OkHttp request with the app version and, when a token exists, a Bearer
 * authorization header.
 */
package com.welromex.dbs.mobile.data.network

import com.welromex.dbs.mobile.BuildConfig
import com.welromex.dbs.mobile.data.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val tokenStore: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Read on each call, so a token change applies to the next request.
        val token = tokenStore.accessToken
        val requestBuilder = chain.request().newBuilder()
            .header("X-App-Version", BuildConfig.VERSION_NAME)
        if (token != null) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        return chain.proceed(requestBuilder.build())
    }
}
