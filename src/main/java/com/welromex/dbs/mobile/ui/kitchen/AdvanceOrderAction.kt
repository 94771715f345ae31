/*
 * Adapts the kitchen view model's advance call into an (Order) -> Unit callback.
 */
package com.welromex.dbs.mobile.ui.kitchen

import com.welromex.dbs.mobile.domain.Order

internal class AdvanceOrderAction(
    private val viewModel: KitchenViewModel,
) : (Order) -> Unit {
    override fun invoke(order: Order) {
        viewModel.advance(order)
    }
}
