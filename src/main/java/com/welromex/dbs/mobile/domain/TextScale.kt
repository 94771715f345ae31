package com.welromex.dbs.mobile.domain

/**
 * Staff-chosen text size. [multiplier] scales every font size and line height of the type scale;
 * MEDIUM is the design size.
 */
enum class TextScale(val multiplier: Float) {
    SMALL(0.9f),
    MEDIUM(1.0f),
    LARGE(1.2f),
}
