package com.welromex.dbs.mobile.data.update

import kotlinx.serialization.Serializable

/**
 * The latest published release, field for field as [UpdateRelease]. downloadUrl is absolute, since
 * the download runs on the plain OkHttp client rather than through Retrofit.
 */
@Serializable
data class LatestReleaseResponse(
    val version: String,
    val minimumVersion: String? = null,
    val mandatory: Boolean = false,
    val downloadUrl: String,
    val checksum: String,
    val fileSize: Long,
    val releaseDate: String,
    val releaseNotes: List<String> = emptyList(),
) {
    fun toRelease(): UpdateRelease = UpdateRelease(
        version = version,
        minimumVersion = minimumVersion,
        mandatory = mandatory,
        downloadUrl = downloadUrl,
        checksum = checksum,
        fileSize = fileSize,
        releaseDate = releaseDate,
        releaseNotes = releaseNotes,
    )
}
