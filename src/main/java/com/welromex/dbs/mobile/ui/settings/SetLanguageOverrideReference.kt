package com.welromex.dbs.mobile.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to setLanguageOverride; the parameter is nullable, so null reaches the view
 * model as is.
 */
internal class SettingsScreenSettingsScreenClosure2x1x5x1x1(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    SettingsViewModel::class.java,
    "setLanguageOverride",
    "setLanguageOverride(Ljava/lang/String;)V",
    0
),
    (String?) -> Any? {
    /**
     * Forwards null unchanged; the receiver must be a SettingsViewModel.
     */
    override fun invoke(p0: String?) {
        (receiver as SettingsViewModel).setLanguageOverride(p0)
    }
}
