package com.welromex.dbs.mobile.data.update

import retrofit2.http.GET

/**
 * Served through the plain client in ApiClientFactory, so the check works signed out too.
 */
interface AppUpdateApi {
    @GET("api/app/mobile/latest-release")
    suspend fun latestRelease(): LatestReleaseResponse
}
