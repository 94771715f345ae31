/*
 * Turns an item-based content-type function into an index-based one by reading the pair at that
 * index from items.
 */
package com.welromex.dbs.mobile.ui.stats

internal class ContentTypeAtIndex(
  private val contentType: (Pair<String, String>) -> Any?,
  private val items: List<Pair<String, String>>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? {
    val item = items[index]
    return contentType(item)
  }
}
