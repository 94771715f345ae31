package com.welromex.dbs.mobile.ui.adaptive

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Width buckets at the Material breakpoints (600 dp and 840 dp). Callers only tell COMPACT apart
 * from the wider classes: compact stacks and uses a bottom bar, the rest go side by side.
 */
enum class WindowSizeClass {
    COMPACT,
    MEDIUM,
    EXPANDED,
}

/**
 * Reads the current window width, so a rotation or a resized window recomposes callers with the
 * new class.
 */
@Composable
fun currentWindowSizeClass(): WindowSizeClass {
    val widthDp = LocalConfiguration.current.screenWidthDp
    return when {
        widthDp < 600 -> WindowSizeClass.COMPACT
        widthDp < 840 -> WindowSizeClass.MEDIUM
        else -> WindowSizeClass.EXPANDED
    }
}
