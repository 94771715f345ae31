/*
 * Immutable value type describing one available app release, with its download, integrity and
 * release-note data.
 */
package com.welromex.dbs.mobile.data.update

data class UpdateRelease(
    val version: String,
    val minimumVersion: String?,
    val mandatory: Boolean,
    val downloadUrl: String,
    val checksum: String,
    val fileSize: Long,
    val releaseDate: String,
    val releaseNotes: List<String>,
)
