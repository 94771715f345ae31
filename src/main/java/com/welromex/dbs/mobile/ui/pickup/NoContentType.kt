package com.welromex.dbs.mobile.ui.pickup

object PickupScreenPickupScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure26x25x24x23x1 : Function1<Any?, Void?> {
    /**
     * Returns null for every item, whatever the input.
     */
    override fun invoke(it: Any?): Void? {
        return null
    }
}
