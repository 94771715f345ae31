/*
 * Bound callable that forwards a mute flag to a SettingsViewModel's setMuted, described to the
 * base class by name and signature.
 */
package com.welromex.dbs.mobile.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetMutedReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    SettingsViewModel::class.java,
    "setMuted",
    "setMuted(Z)V",
    0
),
    (Boolean) -> Any? {
    override fun invoke(muted: Boolean) {
        (receiver as SettingsViewModel).setMuted(muted)
    }
}
