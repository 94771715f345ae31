/*
 * Adapts a Play services task's success callback to a plain function, passing the nullable result
 * through unchanged.
 */
package com.welromex.dbs.mobile.data.repo

import com.google.android.gms.tasks.OnSuccessListener

internal class TokenSuccessListener(
  private val function: (String?) -> Unit,
) : OnSuccessListener<String?> {
  override fun onSuccess(result: String?) = function(result)
}
