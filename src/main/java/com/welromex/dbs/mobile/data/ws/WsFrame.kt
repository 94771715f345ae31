package com.welromex.dbs.mobile.data.ws

import kotlinx.serialization.Serializable

/**
 * Minimal WebSocket frame: only its `type` is modelled.
 */
@Serializable
data class WsFrame(val type: String? = null)
