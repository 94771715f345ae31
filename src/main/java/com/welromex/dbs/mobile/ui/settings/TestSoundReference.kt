/*
 * Zero-argument callable bound to a SettingsViewModel, described as testSound by name and JVM
 * signature, that calls that method.
 */
package com.welromex.dbs.mobile.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TestSoundReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    SettingsViewModel::class.java,
    "testSound",
    "testSound()V",
    0
),
    () -> Any? {
    override fun invoke() {
        (receiver as SettingsViewModel).testSound()
    }
}
