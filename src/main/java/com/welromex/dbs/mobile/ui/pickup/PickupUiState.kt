/*
 * Immutable snapshot of the pickup screen; the defaults describe the first load: empty lanes,
 * connected, nothing highlighted, loading and no error.
 */
package com.welromex.dbs.mobile.ui.pickup

import com.welromex.dbs.mobile.data.repo.ConnectionState
import com.welromex.dbs.mobile.domain.PickupLanes

data class PickupUiState(
    val lanes: PickupLanes = PickupLanes(emptyList(), emptyList()),
    val connectionState: ConnectionState = ConnectionState.CONNECTED,
    val justReadyOrderNumbers: Set<Int> = emptySet(),
    val isLoading: Boolean = true,
    val actionError: String? = null
)
