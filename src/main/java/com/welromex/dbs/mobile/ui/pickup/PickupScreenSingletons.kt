/*
 * Holds the pickup screen's fixed composable lambdas as properties of one object, so each lambda
 * is created once and the same instance is handed to the top bar, grid items and buttons. The top
 * bar reuses the title lambda. The two empty-list messages share the same padding, muted colour
 * and body style.
 */
package com.welromex.dbs.mobile.ui.pickup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welromex.dbs.mobile.ui.theme.ConsoleColors

@OptIn(ExperimentalMaterial3Api::class)
object PickupScreenSingletons {
    internal val title: @Composable () -> Unit = {
        Text("Pickup")
    }

    // Top bar without system insets
    internal val topBar: @Composable () -> Unit = {
        TopAppBar(
            title = title,
            windowInsets = WindowInsets(0, 0, 0, 0)
        )
    }

    /**
     * The LazyGridItemScope receiver means it can only be used as grid item content, shown when
     * there are no ready entries; nothingCooking has the same shape.
     */
    internal val nothingReady: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            "Nothing ready yet",
            modifier = Modifier.padding(vertical = 8.dp),
            color = ConsoleColors.inkMuted,
            style = MaterialTheme.typography.bodyLarge
        )
    }

    internal val nothingCooking: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            "Nothing cooking",
            modifier = Modifier.padding(vertical = 8.dp),
            color = ConsoleColors.inkMuted,
            style = MaterialTheme.typography.bodyLarge
        )
    }

    /**
     * The RowScope receiver matches a button's content slot; cancelLabel below works the same way.
     */
    internal val markPickedUpLabel: @Composable RowScope.() -> Unit = {
        Text("Mark picked up")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
