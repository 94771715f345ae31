/*
 * Content-type function that ignores its item and always returns null.
 */
package com.welromex.dbs.mobile.ui.pickup

object NoContentType : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
