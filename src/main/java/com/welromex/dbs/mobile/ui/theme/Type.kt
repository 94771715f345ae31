package com.welromex.dbs.mobile.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Scales one design size by [scale] and returns sp: the sp-scaling seam of the type scale. */
private fun Int.sp(scale: Float): TextUnit = (this.toFloat() * scale).sp

/**
 * Type scale built on [PlusJakartaSansFamily]. Every font size and line height is multiplied by
 * the caller's [scale]; letter spacing is not scaled.
 */
fun welromexTypography(scale: Float): Typography = Typography(
    headlineLarge = TextStyle(
        fontFamily = PlusJakartaSansFamily, fontWeight = FontWeight.ExtraBold,
        fontSize = 30.sp(scale), letterSpacing = (-0.025).sp, lineHeight = 36.sp(scale),
    ),
    headlineMedium = TextStyle(
        fontFamily = PlusJakartaSansFamily, fontWeight = FontWeight.Bold,
        fontSize = 24.sp(scale), letterSpacing = (-0.02).sp, lineHeight = 30.sp(scale),
    ),
    headlineSmall = TextStyle(
        fontFamily = PlusJakartaSansFamily, fontWeight = FontWeight.Bold,
        fontSize = 20.sp(scale), letterSpacing = (-0.015).sp, lineHeight = 26.sp(scale),
    ),
    titleLarge = TextStyle(
        fontFamily = PlusJakartaSansFamily, fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp(scale), lineHeight = 24.sp(scale),
    ),
    titleMedium = TextStyle(
        fontFamily = PlusJakartaSansFamily, fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp(scale), lineHeight = 22.sp(scale),
    ),
    bodyLarge = TextStyle(
        fontFamily = PlusJakartaSansFamily, fontWeight = FontWeight.Normal,
        fontSize = 16.sp(scale), lineHeight = 24.sp(scale),
    ),
    bodyMedium = TextStyle(
        fontFamily = PlusJakartaSansFamily, fontWeight = FontWeight.Normal,
        fontSize = 14.sp(scale), lineHeight = 20.sp(scale),
    ),
    bodySmall = TextStyle(
        fontFamily = PlusJakartaSansFamily, fontWeight = FontWeight.Normal,
        fontSize = 13.sp(scale), lineHeight = 18.sp(scale),
    ),
    labelLarge = TextStyle(
        fontFamily = PlusJakartaSansFamily, fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp(scale), lineHeight = 18.sp(scale),
    ),
    labelMedium = TextStyle(
        fontFamily = PlusJakartaSansFamily, fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp(scale), letterSpacing = 0.02.sp, lineHeight = 16.sp(scale),
    ),
    labelSmall = TextStyle(
        fontFamily = PlusJakartaSansFamily, fontWeight = FontWeight.Medium,
        fontSize = 11.sp(scale), letterSpacing = 0.02.sp, lineHeight = 14.sp(scale),
    ),
)
