/*
 * Adapts the view model's cancel call into an (Order, String?) callback and passes the optional
 * reason through unchanged.
 */
package com.welromex.dbs.mobile.ui.kitchen

import com.welromex.dbs.mobile.domain.Order

internal class CancelOrderAction(
    private val viewModel: KitchenViewModel,
) : (Order, String?) -> Unit {
    override fun invoke(order: Order, reason: String?) {
        viewModel.cancel(order, reason)
    }
}
