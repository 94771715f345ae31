/*
 * Starts downloading the release fixed at construction through the view model, returning whatever
 * startDownload returns.
 */
package com.welromex.dbs.mobile

import com.welromex.dbs.mobile.data.update.UpdateRelease
import com.welromex.dbs.mobile.ui.update.UpdateViewModel

internal class StartMandatoryDownloadTask(
    private val updateViewModel: UpdateViewModel,
    private val mandatoryRelease: UpdateRelease,
) {
    operator fun invoke() = updateViewModel.startDownload(mandatoryRelease)
}
