/*
 * Turns an item-based key function into an index-based one over the given list of pairs.
 */
package com.welromex.dbs.mobile.ui.stats

internal class KeyAtIndex(
  private val key: (Pair<String, String>) -> Any,
  private val items: List<Pair<String, String>>,
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key(items[index])
}
