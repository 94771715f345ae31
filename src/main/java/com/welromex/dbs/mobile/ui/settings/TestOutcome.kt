package com.welromex.dbs.mobile.ui.settings

/**
 * Result line of a sound or announcement test; [spoke] is true only when something was heard, so
 * muted and unavailable read as not spoken.
 */
data class TestOutcome(
    val message: String,
    val spoke: Boolean,
)
