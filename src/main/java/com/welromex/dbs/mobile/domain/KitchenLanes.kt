/*
 * Holds the kitchen display's two lanes, each sorted oldest-first by kitchenLanesOf.
 */
package com.welromex.dbs.mobile.domain

data class KitchenLanes(val cooking: List<Order>, val ready: List<Order>)
