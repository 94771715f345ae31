/*
 * Turns a per-item key function into a per-index key lookup over the item list.
 */
package com.welromex.dbs.mobile.ui.pickup

class KeyAtIndex(private val key: Function1<Any?, Any>,
                 private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
