package com.welromex.dbs.mobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Raw palette for the console surfaces. [WelromexTheme] maps part of it into Material color
 * roles; tokens without a matching role on Material's [ColorScheme] (e.g. `inkMuted`, the kitchen
 * lane accents) are read from here directly.
 */
object ConsoleColors {
    // Core
    val background = Color(0xFFFAF8F2)
    /**
     * Surface and surfaceContainerLowest both take Card, so changing it recolors every Material
     * surface that sits on the card.
     */
    val card = Color(0xFFFFFFFF)
    val foreground = Color(0xFF171512)
    /**
     * The primary, tertiary, inversePrimary and container roles all take this value. A change here
     * moves every accent at once.
     */
    val primary = Color(0xFF097B45)
    val onPrimary = Color(0xFFFFFFFF)
    val secondary = Color(0xFFF2EFE7)
    val mutedForeground = Color(0xFF6E695F)
    val destructive = Color(0xFFE7000B)
    val onDestructive = Color(0xFFFAFAFA)
    val border = Color(0xFFE3E0D6)

    // Not mapped onto the Material color scheme.
    val inkMuted = Color(0xFF8C877C)

    // Mint chip pair
    val mint = Color(0xFFE4F1EA)
    val mintForeground = Color(0xFF075C36)
    val successForeground = Color(0xFF075C36)

    val clay = Color(0xFFC4552F)

    // Kitchen lane accents and warning/late borders
    val laneNew = Color(0xFF2563EB)
    val laneCooking = Color(0xFFD97706)
    val laneReady = Color(0xFF16A34A)
    /**
     * This has the same value as laneCooking, yet it stays a separate token so the border can
     * diverge from the lane accent later.
     */
    val warnBorder = Color(0xFFD97706)
    /**
     * This has the same value as destructive. Changing one leaves the other as it is.
     */
    val lateBorder = Color(0xFFE7000B)
}
