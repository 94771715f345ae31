/*
 * Forwards each AnnouncementSettings a flow emits into the settings view model's UI state,
 * replacing only that field.
 */
package com.welromex.dbs.mobile.ui.settings

import com.welromex.dbs.mobile.data.audio.AnnouncementSettings

import kotlinx.coroutines.flow.FlowCollector

/** Copies each announcement settings value into the UI state. */
internal class AnnouncementSettingsCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<AnnouncementSettings> {
    override suspend fun emit(value: AnnouncementSettings) {
        // A muted value here makes soundStatus report MUTED.
        viewModel._uiState.value = viewModel._uiState.value.copy(announcement = value)
    }
}
