/*
 * Writes each emitted ConnectionState into the view model's UI state, leaving other fields as they
 * were.
 */
package com.welromex.dbs.mobile.ui.settings

import com.welromex.dbs.mobile.data.repo.ConnectionState

import kotlinx.coroutines.flow.FlowCollector

/** Copies each connection state into the UI state. */
internal class ConnectionStateCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        // Replaces the CONNECTED default once the first state arrives.
        viewModel._uiState.value = viewModel._uiState.value.copy(connectionState = value)
    }
}
