package com.welromex.dbs.mobile.ui.stats

/** Default item content type: always null. */
internal object NoContentType : Function1<Any?, Nothing?> {
  /**
   * Returning null gives every item the same content type, so all items share one reuse pool.
   */
  override fun invoke(item: Any?): Nothing? = null
}
