/*
 * Time ranges for statistics, each with a request value and a label.
 */
package com.welromex.dbs.mobile.data.repo

enum class StatsPeriod(val apiValue: String, val label: String) {
    DAY("day", "Day"),
    MONTH("month", "Month"),
    YEAR("year", "Year"),
}
