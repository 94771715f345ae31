/*
 * Turns update-check results from UpdateManager into one UI state flow, and drives download and
 * install for a chosen release. The init block collects latestCheckResult for the lifetime of the
 * view model, and each result sets or clears the optional and mandatory release. install does
 * nothing until startDownload has finished successfully and stored the downloaded file. Every
 * change replaces the whole state through copy on the shared MutableStateFlow.
 */
package com.welromex.dbs.mobile.ui.update

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.welromex.dbs.mobile.data.update.InstallPromptResult
import com.welromex.dbs.mobile.data.update.UpdateCheckResult
import com.welromex.dbs.mobile.data.update.UpdateManager
import com.welromex.dbs.mobile.data.update.UpdateRelease

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UpdateViewModel(private val updateManager: UpdateManager) : ViewModel() {
    private val _uiState = MutableStateFlow(UpdateUiState())
    val uiState: StateFlow<UpdateUiState> = _uiState.asStateFlow()

    // Session-only: an optional update the user dismissed stays dismissed for the lifetime of
    // this view model. It only suppresses the optional dialog, never a mandatory update.
    private var dismissedOptionalVersion: String? = null

    init {
        viewModelScope.launch {
            updateManager.latestCheckResult.collect { reduce(it) }
        }
    }

    /**
     * Optional and mandatory are exclusive in the state: setting one clears the other.
     */
    private fun reduce(result: UpdateCheckResult) {
        when (result) {
            // A failed check leaves the current state untouched.
            is UpdateCheckResult.CheckFailed -> Unit
            is UpdateCheckResult.NoUpdate ->
                _uiState.value = _uiState.value.copy(optionalRelease = null, mandatoryRelease = null)
            is UpdateCheckResult.Optional ->
                if (dismissedOptionalVersion != result.release.version) {
                    // Example: after the user dismisses version 1.2, a later Optional 1.2 result
                    // is ignored and the state stays as it was, but Optional 1.3 is shown.
                    _uiState.value = _uiState.value.copy(optionalRelease = result.release, mandatoryRelease = null)
                }
            is UpdateCheckResult.Mandatory ->
                _uiState.value = _uiState.value.copy(optionalRelease = null, mandatoryRelease = result.release)
        }
    }

    fun dismissOptional() {
        // The version is read before it is cleared on the next line; if no optional release is
        // showing, the stored dismissal resets to null.
        dismissedOptionalVersion = _uiState.value.optionalRelease?.version
        _uiState.value = _uiState.value.copy(optionalRelease = null)
    }

    fun startDownload(release: UpdateRelease) {
        // Repeated calls during a download return early, so only one download runs at a time.
        // totalBytes starts from release.fileSize until the first progress report replaces it.
        if (_uiState.value.isDownloading) return
        _uiState.value = _uiState.value.copy(
            isDownloading = true,
            downloadedBytes = 0,
            totalBytes = release.fileSize,
            downloadedFile = null,
            downloadError = null,
        )
        viewModelScope.launch {
            // Each progress report writes both the downloaded and total byte counts into the
            // state.
            val result = updateManager.downloadAndVerify(release) { downloaded, total ->
                _uiState.value = _uiState.value.copy(downloadedBytes = downloaded, totalBytes = total)
            }
            // On failure, downloadedFile stays null from the reset above, and the UI gets the
            // exception message, or the fallback text when the message is null.
            result.fold(
                onSuccess = {
                    _uiState.value = _uiState.value.copy(
                        isDownloading = false,
                        downloadedFile = it,
                        downloadError = null,
                    )
                },
                onFailure = {
                    _uiState.value = _uiState.value.copy(
                        isDownloading = false,
                        downloadError = it.message ?: "Download failed. Check your connection and retry.",
                    )
                },
            )
        }
    }

    fun install(context: Context) {
        // Without a downloaded file the call returns and the state is left as it is.
        val file = _uiState.value.downloadedFile ?: return
        // NeedsPermission sets a flag for the UI, and a later successful launch clears it.
        when (updateManager.promptInstall(context, file)) {
            InstallPromptResult.Launched -> _uiState.value = _uiState.value.copy(needsPermission = false)
            InstallPromptResult.NeedsPermission -> _uiState.value = _uiState.value.copy(needsPermission = true)
        }
    }

    companion object {
        /**
         * Lets a ViewModelProvider build the view model with the given UpdateManager passed to its
         * constructor.
         */
        fun factory(updateManager: UpdateManager): ViewModelProvider.Factory =
            viewModelFactory { initializer { UpdateViewModel(updateManager) } }
    }
}
