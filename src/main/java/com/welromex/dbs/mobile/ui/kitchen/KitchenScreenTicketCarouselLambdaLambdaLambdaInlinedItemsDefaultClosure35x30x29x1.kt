package com.welromex.dbs.mobile.ui.kitchen

object KitchenScreenTicketCarouselLambdaLambdaLambdaInlinedItemsDefaultClosure35x30x29x1 : (Any?) -> Nothing? {
    /**
     * This default gives no content type, returning null for every item.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
