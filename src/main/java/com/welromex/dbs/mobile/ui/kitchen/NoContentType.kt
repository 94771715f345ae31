package com.welromex.dbs.mobile.ui.kitchen

/**
 * Every item maps to the same null content type, so the list treats all items alike.
 */
object NoContentType : (Any?) -> Nothing? {
    /**
     * This default gives no content type, returning null for every item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
