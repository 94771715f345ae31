/*
 * One-argument callable bound to a SettingsViewModel, described to the base class by name and JVM
 * signature as setLanguageOverride.
 */
package com.welromex.dbs.mobile.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetLanguageOverrideReference(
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
     * A null code passes straight through.
     */
    override fun invoke(code: String?) {
        (receiver as SettingsViewModel).setLanguageOverride(code)
    }
}
