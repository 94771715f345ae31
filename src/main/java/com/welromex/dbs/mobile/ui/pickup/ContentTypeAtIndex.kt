/*
 * Turns a per-item content-type function into a per-index lookup over a fixed item list.
 */
package com.welromex.dbs.mobile.ui.pickup

class ContentTypeAtIndex(private val contentType: Function1<Any?, Any?>,
                         private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
