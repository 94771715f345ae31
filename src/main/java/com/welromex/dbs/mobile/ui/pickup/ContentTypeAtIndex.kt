package com.welromex.dbs.mobile.ui.pickup

class PickupScreenPickupScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure26x25x24x23x4(private val contentType: Function1<Any?, Any?>,
                         private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * Maps a grid index to the item's content type; the index must be inside items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
