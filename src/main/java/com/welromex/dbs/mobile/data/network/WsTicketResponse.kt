/*
 * Serializable response whose only field is a single ticket string.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class WsTicketResponse(val ticket: String)
