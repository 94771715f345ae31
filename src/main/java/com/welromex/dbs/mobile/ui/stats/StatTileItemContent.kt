/*
 * Renders one lazy-grid item per index by reading the title/value pair at that index and showing
 * it as a StatTile. The tile is accented only when its title equals "Today's revenue" exactly. The
 * caller's changed flags are merged with the composer's own checks of scope and index. That result
 * decides whether the body runs or the composer skips to the group end.
 */
package com.welromex.dbs.mobile.ui.stats

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class StatTileItemContent(
  private val items: List<Pair<String, String>>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
  public override operator fun invoke(
    scope: LazyGridItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    var dirty = changed
    sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
    // When bits 6 are clear, the caller gave no answer for scope, so the composer compares it: 4
    // means changed, 2 means unchanged.
    if (changed and 6 == 0) {
      dirty = dirty or if (composer.changed(scope)) 4 else 2
    }
    if (changed and 48 == 0) {
      // The same applies to index in bits 48: 32 means changed, 16 means unchanged.
      dirty = dirty or if (composer.changed(index)) 32 else 16
    }
    // The first argument is false only when dirty masked with 147 equals 146. For example,
    // 2|16|128 with bit 1 clear gives 146.
    if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1117249557, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")
      }
      // items[index] throws for an index outside the list.
      val (title, value) = items[index]
      composer.startReplaceGroup(-1525863275)
      sourceInformation(composer, "C*118@4984L59:StatsScreen.kt#xdwyfr")
      // Composable content is invoked through its compiled (Composer, Int) form.
      val tile: @Composable () -> Unit = {
        StatTile(title = title,
                value = value,
                accent = title == "Today's revenue",
        )
      }
      @Suppress("UNCHECKED_CAST")
      val invokeTile = tile as (Composer, Int) -> Unit
      // Passing 0 as changed gives the tile no stability information, so it checks its own inputs.
      invokeTile(composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
