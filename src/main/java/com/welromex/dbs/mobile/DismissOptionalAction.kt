/*
 * Forwards a call to the view model's dismissOptional, returning its result unchanged.
 */
package com.welromex.dbs.mobile

import com.welromex.dbs.mobile.ui.update.UpdateViewModel

internal class DismissOptionalAction(
    private val receiver: UpdateViewModel,
) {
    operator fun invoke() = receiver.dismissOptional()
}
