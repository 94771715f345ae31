/*
 * Bound callable handing a TextScale to a SettingsViewModel's setTextScale, declared by arity one
 * and JVM signature.
 */
package com.welromex.dbs.mobile.ui.settings

import com.welromex.dbs.mobile.domain.TextScale
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetTextScaleReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    SettingsViewModel::class.java,
    "setTextScale",
    "setTextScale(Lcom/welromex/dbs/mobile/domain/TextScale;)V",
    0
),
    (TextScale) -> Any? {
    /**
     * Receiver must be a SettingsViewModel or the cast throws.
     */
    override fun invoke(scale: TextScale) {
        (receiver as SettingsViewModel).setTextScale(scale)
    }
}
