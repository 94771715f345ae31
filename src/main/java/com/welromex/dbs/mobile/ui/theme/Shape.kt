package com.welromex.dbs.mobile.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * Corner-radius token scale (8, 12, 14, 16, 20 dp), wired into [WelromexTheme] as the Material3
 * shape scale, plus a pill shape for which Material3 has no role.
 */
val WelromexShapes: Shapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(20.dp),
)

/** Fully-rounded "pill" for buttons/chips (`rounded-full`). */
val PillShape: RoundedCornerShape = RoundedCornerShape(50)
