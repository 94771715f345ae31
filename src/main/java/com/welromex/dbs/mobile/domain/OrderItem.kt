/*
 * One ticket line, copied field for field from each DTO item by Order.fromOrNull.
 */
package com.welromex.dbs.mobile.domain

data class OrderItem(
    val id: String,
    val name: String,
    val quantity: Int,
    val variantName: String?,
    val note: String?,
    val addOns: List<String>,
)
