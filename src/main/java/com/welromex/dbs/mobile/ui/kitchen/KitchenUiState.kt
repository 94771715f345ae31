/*
 * Bundles immutable kitchen screen state: the order queue, connection status, selected order,
 * error text, a clock reading, a counter and flags.
 */
package com.welromex.dbs.mobile.ui.kitchen

import com.welromex.dbs.mobile.data.repo.ConnectionState
import com.welromex.dbs.mobile.domain.Order

/**
 * copy() keeps the old nowMillis unless one is passed, because only a new instance reads the
 * clock.
 */
data class KitchenUiState(
    val queue: List<Order> = emptyList(),
    val connectionState: ConnectionState = ConnectionState.CONNECTED,
    val selectedOrderId: String? = null,
    val actionError: String? = null,
    val nowMillis: Long = System.currentTimeMillis(),
    val awaitingAcceptance: Int = 0,
    val isLoading: Boolean = true,
    val isMuted: Boolean = false,
)
