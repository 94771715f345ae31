/*
 * Enumerates three connection states: connected, reconnecting and disabled.
 */
package com.welromex.dbs.mobile.data.repo

enum class ConnectionState {
  CONNECTED,
  RECONNECTING,
  DISABLED,
}
