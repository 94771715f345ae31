/*
 * Bound callable passing an Int seconds value to a SettingsViewModel's setRingSeconds.
 */
package com.welromex.dbs.mobile.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetRingSecondsReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    SettingsViewModel::class.java,
    "setRingSeconds",
    "setRingSeconds(I)V",
    0
),
    (Int) -> Any? {
    /**
     * Does no range check; any Int goes through.
     */
    override fun invoke(seconds: Int) {
        (receiver as SettingsViewModel).setRingSeconds(seconds)
    }
}
