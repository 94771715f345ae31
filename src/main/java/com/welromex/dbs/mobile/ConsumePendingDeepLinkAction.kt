/*
 * Forwards a call to the container's consumePendingDeepLink and returns its result.
 */
package com.welromex.dbs.mobile

import com.welromex.dbs.mobile.di.AppContainer

internal class ConsumePendingDeepLinkAction(
    private val receiver: AppContainer,
) {
    operator fun invoke() = receiver.consumePendingDeepLink()
}
