/*
 * Builds the app's Material3 theme from the console palette. Many color roles share one token:
 * primary, its container, tertiary and inversePrimary all use ConsoleColors.primary, and every
 * surface container except the lowest takes the secondary tone. WelromexTheme hands that fixed
 * scheme, the shape scale and a typography sized by the caller's TextScale to MaterialTheme, which
 * exposes them to the content below. Only text size changes per call; colors and shapes stay
 * constant.
 */
package com.welromex.dbs.mobile.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

import com.welromex.dbs.mobile.domain.TextScale

/** The one light scheme; there is no dark scheme. */
private val welromexColorScheme: ColorScheme = lightColorScheme(
    primary = ConsoleColors.primary,
    onPrimary = ConsoleColors.onPrimary,
    primaryContainer = ConsoleColors.primary,
    onPrimaryContainer = ConsoleColors.onPrimary,
    inversePrimary = ConsoleColors.primary,

    secondary = ConsoleColors.secondary,
    onSecondary = ConsoleColors.foreground,
    secondaryContainer = ConsoleColors.secondary,
    onSecondaryContainer = ConsoleColors.foreground,

    tertiary = ConsoleColors.primary,
    onTertiary = ConsoleColors.onPrimary,
    tertiaryContainer = ConsoleColors.primary,
    onTertiaryContainer = ConsoleColors.onPrimary,

    background = ConsoleColors.background,
    onBackground = ConsoleColors.foreground,

    surface = ConsoleColors.card,
    onSurface = ConsoleColors.foreground,
    surfaceVariant = ConsoleColors.secondary,
    onSurfaceVariant = ConsoleColors.mutedForeground,
    inverseSurface = ConsoleColors.foreground,
    inverseOnSurface = ConsoleColors.background,

    error = ConsoleColors.destructive,
    onError = ConsoleColors.onDestructive,
    errorContainer = ConsoleColors.destructive,
    onErrorContainer = ConsoleColors.onDestructive,

    outline = ConsoleColors.border,
    outlineVariant = ConsoleColors.border,
    surfaceContainer = ConsoleColors.secondary,
    surfaceContainerHigh = ConsoleColors.secondary,
    surfaceContainerHighest = ConsoleColors.secondary,
    surfaceContainerLow = ConsoleColors.secondary,
    surfaceContainerLowest = ConsoleColors.card,
)

/**
 * Theme root: the light color scheme, the shape scale and the type scale sized by [scale].
 */
@Composable
fun WelromexTheme(
    scale: TextScale = TextScale.MEDIUM,
    content: @Composable () -> Unit,
) {
    // Typography is rebuilt from scale.multiplier on each call, with no caching. With a multiplier
    // of 1.2, bodyMedium becomes 16.8sp on a 24sp line height, and letter spacing stays unscaled.
    MaterialTheme(
        colorScheme = welromexColorScheme,
        typography = welromexTypography(scale.multiplier),
        shapes = WelromexShapes,
        content = content,
    )
}
