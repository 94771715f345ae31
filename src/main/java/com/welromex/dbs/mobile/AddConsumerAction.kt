/*
 * Forwards a call to the repository's addConsumer, returning its result unchanged.
 */
package com.welromex.dbs.mobile

import com.welromex.dbs.mobile.data.repo.RestaurantSessionRepository

internal class AddConsumerAction(
    private val receiver: RestaurantSessionRepository,
) {
    operator fun invoke() = receiver.addConsumer()
}
