/*
 * Passes a nullable order id to the kitchen view model's select call.
 */
package com.welromex.dbs.mobile.ui.kitchen

internal class SelectOrderAction(
    private val viewModel: KitchenViewModel,
) : (String?) -> Unit {
    override fun invoke(id: String?) {
        viewModel.select(id)
    }
}
