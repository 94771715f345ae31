package com.welromex.dbs.mobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Raw palette for the console surfaces. [WelromexTheme] maps part of it into Material color
 * roles; tokens without a matching role on Material's [ColorScheme] (e.g. `InkMuted`, the kitchen
 * lane accents) are read from here directly.
 */
object ConsoleColors {
    // Core
    val Background = Color(0xFFFAF8F2)
    /**
     * Surface and surfaceContainerLowest both take Card, so changing it recolors every Material
     * surface that sits on the card.
     */
    val Card = Color(0xFFFFFFFF)
    val Foreground = Color(0xFF171512)
    /**
     * The primary, tertiary, inversePrimary and container roles all take this value. A change here
     * moves every accent at once.
     */
    val Primary = Color(0xFF097B45)
    val OnPrimary = Color(0xFFFFFFFF)
    val Secondary = Color(0xFFF2EFE7)
    val MutedForeground = Color(0xFF6E695F)
    val Destructive = Color(0xFFE7000B)
    val OnDestructive = Color(0xFFFAFAFA)
    val Border = Color(0xFFE3E0D6)

    // Not mapped onto the Material color scheme.
    val InkMuted = Color(0xFF8C877C)

    // Mint chip pair
    val Mint = Color(0xFFE4F1EA)
    val MintForeground = Color(0xFF075C36)

    val Clay = Color(0xFFC4552F)

    // Kitchen lane accents and warning/late borders
    val LaneNew = Color(0xFF2563EB)
    val LaneCooking = Color(0xFFD97706)
    val LaneReady = Color(0xFF16A34A)
    /**
     * This has the same value as LaneCooking, yet it stays a separate token so the border can
     * diverge from the lane accent later.
     */
    val WarnBorder = Color(0xFFD97706)
    /**
     * This has the same value as Destructive. Changing one leaves the other as it is.
     */
    val LateBorder = Color(0xFFE7000B)
}
