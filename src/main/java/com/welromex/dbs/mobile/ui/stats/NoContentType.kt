package com.welromex.dbs.mobile.ui.stats

/** Default item content type: always null. */
internal object StatsScreenStatsContentLambdaLambdaInlinedItemsDefaultClosure21x20x1 : Function1<Any?, Nothing?> {
  /**
   * Returning null gives every item the same content type, so all items share one reuse pool.
   */
  override fun invoke(p1: Any?): Nothing? = null
}
