/*
 * Zero-argument callable bound to a SettingsViewModel that calls its refresh method.
 */
package com.welromex.dbs.mobile.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    SettingsViewModel::class.java,
    "refresh",
    "refresh()V",
    0
),
    () -> Any? {
    /**
     * Throws ClassCastException if the receiver is not a SettingsViewModel.
     */
    override fun invoke() {
        (receiver as SettingsViewModel).refresh()
    }
}
