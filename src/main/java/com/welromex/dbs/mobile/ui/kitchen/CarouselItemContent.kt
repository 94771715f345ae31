/*
 * Draws the order at each lazy-list index as a carousel card and highlights the one whose id
 * equals the selected id.
 */
package com.welromex.dbs.mobile.ui.kitchen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welromex.dbs.mobile.domain.Order
import java.time.Instant

class CarouselItemContent(
    private val items: List<Any?>,
    private val now: Instant,
    private val selectedId: String?,
    private val onSelect: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // The unchecked cast requires every rendered element to be an Order.
        val order = items[index] as Order
        CarouselCard(
            order = order,
            now = now,
            selected = order.id == selectedId,
            onClick = remember(onSelect, order) { { onSelect(order.id) } },
        )
    }
}
