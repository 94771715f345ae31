/*
 * Zero-argument callable bound to a SettingsViewModel that starts its test announcement through
 * testAnnouncement.
 */
package com.welromex.dbs.mobile.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TestAnnouncementReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    SettingsViewModel::class.java,
    "testAnnouncement",
    "testAnnouncement()V",
    0
),
    () -> Any? {
    /**
     * The Unit return satisfies the declared Any? result type.
     */
    override fun invoke() {
        (receiver as SettingsViewModel).testAnnouncement()
    }
}
