/*
 * Renders one ready order as a grid cell. It reads the current UI state to flag freshly ready
 * orders, and sends mark-picked taps into a mutable state owned by the caller.
 */
package com.welromex.dbs.mobile.ui.pickup

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.welromex.dbs.mobile.domain.Order

class ReadyCardItemContent(
    private val items: List<Any?>,
    private val isOwner: Boolean,
    private val state: State<PickupUiState>,
    private val pendingMarkPicked: MutableState<Order?>
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast assumes every entry in items is an Order; any other type throws
        // ClassCastException.
        val order = items.get(index) as Order
        val isNew = state.value.justReadyOrderNumbers
            .contains(order.orderNumber)
        // Remembered, so the same callback survives recomposition; it only records the order, so
        // tapping order 42 sets pendingMarkPicked to that order.
        val onMarkPicked = remember {
            { it: Order -> pendingMarkPicked.value = it }
        }
        ReadyCard(
            order = order,
            isNew = isNew,
            showOwnerActions = isOwner,
            onMarkPicked = onMarkPicked
        )
    }
}
