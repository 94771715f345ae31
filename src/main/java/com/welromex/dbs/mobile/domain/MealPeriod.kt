/*
 * Names the four service periods; label holds each one's display text.
 */
package com.welromex.dbs.mobile.domain

enum class MealPeriod(val label: String) {
    BREAKFAST("Breakfast service"),
    LUNCH("Lunch service"),
    DINNER("Dinner service"),
    /**
     * mealPeriodOf falls back here for hours 22-23 and 0-4.
     */
    LATE_NIGHT("Late night service"),
}
