/*
 * Holds two composable lambdas that are created once and reused. One shows a "Retry" label inside
 * a row scope. The other shows a padded, muted "Trend" label inside a lazy-grid item. Both follow
 * the same steps: test the changed bits, open a trace section if tracing is on, and invoke the
 * text through its (Composer, Int) form. Otherwise they skip to the group end.
 */
package com.welromex.dbs.mobile.ui.stats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welromex.dbs.mobile.ui.theme.ConsoleColors

internal object StatsScreenSingletons {
  /**
   * The RowScope receiver is not used by the body; only the text is emitted.
   */
  internal val retryLabel: Function3<RowScope, Composer, Int, Any?> =
      composableLambdaInstance(-497445145, false,
      { it: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C88@3883L13:StatsScreen.kt#xdwyfr")
        // The first argument is false only when bit 16 is set and bit 1 is clear. For example,
        // changed = 16 gives false and changed = 17 gives true.
        if (composer.shouldExecute(changed and 0x00000011 != 0x00000010, changed and 1)) {
          if (isTraceInProgress()) {
            // The trace key repeats the key given to composableLambdaInstance, so the trace
            // section lines up with this lambda.
            traceEventStart(-497445145, changed, -1,
                "com.welromex.dbs.mobile.ui.stats.ComposableSingletons${'$'}StatsScreenKt.lambda${'$'}-497445145.<anonymous> (StatsScreen.kt:88)")
          }
          // Composable content is invoked through its compiled (Composer, Int) form.
          val retryText: @Composable () -> Unit = { Text(text = "Retry") }
          @Suppress("UNCHECKED_CAST")
          val invokeRetryText = retryText as (Composer, Int) -> Unit
          // A changed value of 0 leaves the Text to compare its own inputs.
          invokeRetryText(composer, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          // On the skip path, the output from the previous composition is kept.
          composer.skipToGroupEnd()
        }
      })

  /**
   * The grid item scope is not used either. The label's spacing comes from the 8 dp top and 4 dp
   * bottom padding.
   */
  internal val trendLabel: Function3<LazyGridItemScope, Composer, Int, Any?> =
      composableLambdaInstance(-418094051, false,
      { it: LazyGridItemScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C123@5171L10,121@5102L233:StatsScreen.kt#xdwyfr")
        // The same bit test as retryLabel: it is false only for bit 16 set with bit 1 clear.
        if (composer.shouldExecute(changed and 0x00000011 != 0x00000010, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(-418094051, changed, -1,
                "com.welromex.dbs.mobile.ui.stats.ComposableSingletons${'$'}StatsScreenKt.lambda${'$'}-418094051.<anonymous> (StatsScreen.kt:121)")
          }
          // Composable content is invoked through its compiled (Composer, Int) form.
          val trendText: @Composable () -> Unit = {
            Text(modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                text = "Trend",
                style = MaterialTheme.typography.labelMedium,
                color = ConsoleColors.mutedForeground,
            )
          }
          @Suppress("UNCHECKED_CAST")
          val invokeTrendText = trendText as (Composer, Int) -> Unit
          // This is invoked with changed = 0, so the Text compares its own inputs.
          invokeTrendText(composer, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      })
}
