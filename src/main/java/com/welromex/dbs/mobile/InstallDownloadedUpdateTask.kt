/*
 * Installs a downloaded update for one fixed release, but only when the UI state's downloaded file
 * name contains that release's version string. The view model performs the install using the
 * supplied context.
 */
package com.welromex.dbs.mobile

import android.content.Context
import androidx.compose.runtime.State
import com.welromex.dbs.mobile.data.update.UpdateRelease
import com.welromex.dbs.mobile.ui.update.UpdateUiState
import com.welromex.dbs.mobile.ui.update.UpdateViewModel

internal class InstallDownloadedUpdateTask(
    private val release: UpdateRelease,
    private val updateViewModel: UpdateViewModel,
    private val installContext: Context,
    private val updateUiState: State<UpdateUiState>,
) {
    operator fun invoke() {
        // The state is read on each invoke, so a null file or name makes the check false and
        // nothing is installed.
        val state = updateUiState.value
        // Only install when the downloaded file belongs to this release
        if (state.downloadedFile?.name?.contains(release.version) == true) {
            updateViewModel.install(installContext)
        }
    }
}
