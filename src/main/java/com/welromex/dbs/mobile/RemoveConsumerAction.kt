/*
 * Forwards a call to the repository's removeConsumer, returning its result unchanged.
 */
package com.welromex.dbs.mobile

import com.welromex.dbs.mobile.data.repo.RestaurantSessionRepository

internal class RemoveConsumerAction(
    private val receiver: RestaurantSessionRepository,
) {
    operator fun invoke() = receiver.removeConsumer()
}
