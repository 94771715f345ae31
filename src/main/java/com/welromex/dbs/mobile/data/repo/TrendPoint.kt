/*
 * One chart point, holding a label with its revenue and order count.
 */
package com.welromex.dbs.mobile.data.repo

data class TrendPoint(val label: String, val revenue: Int, val orders: Int)
