package com.welromex.dbs.mobile.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

import com.welromex.dbs.mobile.domain.TextScale

/** The one light scheme; there is no dark scheme. */
private val welromexColorScheme: ColorScheme = lightColorScheme(
    primary = ConsoleColors.Primary,
    onPrimary = ConsoleColors.OnPrimary,
    primaryContainer = ConsoleColors.Primary,
    onPrimaryContainer = ConsoleColors.OnPrimary,
    inversePrimary = ConsoleColors.Primary,

    secondary = ConsoleColors.Secondary,
    onSecondary = ConsoleColors.Foreground,
    secondaryContainer = ConsoleColors.Secondary,
    onSecondaryContainer = ConsoleColors.Foreground,

    tertiary = ConsoleColors.Primary,
    onTertiary = ConsoleColors.OnPrimary,
    tertiaryContainer = ConsoleColors.Primary,
    onTertiaryContainer = ConsoleColors.OnPrimary,

    background = ConsoleColors.Background,
    onBackground = ConsoleColors.Foreground,

    surface = ConsoleColors.Card,
    onSurface = ConsoleColors.Foreground,
    surfaceVariant = ConsoleColors.Secondary,
    onSurfaceVariant = ConsoleColors.MutedForeground,
    inverseSurface = ConsoleColors.Foreground,
    inverseOnSurface = ConsoleColors.Background,

    error = ConsoleColors.Destructive,
    onError = ConsoleColors.OnDestructive,
    errorContainer = ConsoleColors.Destructive,
    onErrorContainer = ConsoleColors.OnDestructive,

    outline = ConsoleColors.Border,
    outlineVariant = ConsoleColors.Border,
    surfaceContainer = ConsoleColors.Secondary,
    surfaceContainerHigh = ConsoleColors.Secondary,
    surfaceContainerHighest = ConsoleColors.Secondary,
    surfaceContainerLow = ConsoleColors.Secondary,
    surfaceContainerLowest = ConsoleColors.Card,
)

/**
 * Theme root: the light color scheme, the shape scale and the type scale sized by [scale].
 */
@Composable
fun WelromexTheme(
    scale: TextScale = TextScale.MEDIUM,
    content: @Composable () -> Unit,
) {
    // MaterialTheme reads the typography argument on every recomposition, so changing scale
    // rebuilds the whole type scale. Every font size and line height is multiplied by
    // scale.multiplier; letter spacing keeps its fixed value. Colors and shapes stay constant
    // because there is no dark scheme.
    MaterialTheme(
        colorScheme = welromexColorScheme,
        typography = welromexTypography(scale.multiplier),
        shapes = WelromexShapes,
        content = content,
    )
}
