/*
 * Turns a per-item grid span function into a per-index one, looking up the item in items and
 * passing the span scope through unchanged.
 */
package com.welromex.dbs.mobile.ui.pickup

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SpanAtIndex(private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
                  private val items: List<Any?>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items.get(index))
    }
}
