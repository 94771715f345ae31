/*
 * Turns an item-based grid span function into an index-based one. It reads the pair at the index
 * and passes it on, with the span scope unchanged.
 */
package com.welromex.dbs.mobile.ui.stats

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class SpanAtIndex(
  private val span: (LazyGridItemSpanScope, Pair<String, String>) -> GridItemSpan,
  private val items: List<Pair<String, String>>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  public override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
    val item = items[index]
    return span(scope, item)
  }
}
