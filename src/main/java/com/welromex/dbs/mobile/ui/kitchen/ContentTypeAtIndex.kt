/*
 * Turns a lazy-list index into a content type by applying the function to that item.
 */
package com.welromex.dbs.mobile.ui.kitchen

class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
