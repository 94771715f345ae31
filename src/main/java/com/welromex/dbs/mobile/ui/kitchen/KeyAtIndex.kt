/*
 * Turns a lazy-list index into a key by applying the key function to that item.
 */
package com.welromex.dbs.mobile.ui.kitchen

class KeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
