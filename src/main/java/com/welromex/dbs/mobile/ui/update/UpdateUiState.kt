package com.welromex.dbs.mobile.ui.update

import com.welromex.dbs.mobile.data.update.UpdateRelease

import java.io.File

/**
 * At most one of optionalRelease / mandatoryRelease is set at a time; the download fields belong
 * to whichever of them is showing.
 */
data class UpdateUiState(
    val optionalRelease: UpdateRelease? = null,
    val mandatoryRelease: UpdateRelease? = null,
    val isDownloading: Boolean = false,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val downloadedFile: File? = null,
    val downloadError: String? = null,
    /** Set when the last install attempt sent the user to the "install unknown apps" screen. */
    val needsPermission: Boolean = false,
) {
    /** 0..100; 0 while the total is still unknown. */
    val downloadPercent: Int
        get() = if (totalBytes > 0) (downloadedBytes * 100 / totalBytes).toInt().coerceIn(0, 100) else 0
}
