package com.welromex.dbs.mobile.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import com.welromex.dbs.mobile.R

/**
 * Plus Jakarta Sans is a variable font (one resource with a `wght` axis), so each [Font] picks
 * its instance with `FontVariation.weight`.
 */
private fun plusJakartaSansWeight(weight: FontWeight): Font = Font(
    resId = R.font.plus_jakarta_sans_variable,
    weight = weight,
    variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
)

/** Plus Jakarta Sans in the weights the theme uses. */
val PlusJakartaSansFamily = FontFamily(
    plusJakartaSansWeight(FontWeight.Normal),
    plusJakartaSansWeight(FontWeight.Medium),
    plusJakartaSansWeight(FontWeight.SemiBold),
    plusJakartaSansWeight(FontWeight.Bold),
    plusJakartaSansWeight(FontWeight.ExtraBold),
)
