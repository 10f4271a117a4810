/*
 * Renders one row of a chart pick list: it finds the chart at the given index, asks the checked,
 * enabled and note functions about it, and passes their answers with a click action to
 * ChartPickRow.
 */
package hd.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import hd.app.data.SavedChart

class PickRowsItemContent(
    private val items: List<SavedChart>,
    private val checked: (SavedChart) -> Boolean,
    private val enabled: (SavedChart) -> Boolean,
    private val note: (SavedChart) -> String?,
    private val onClick: (SavedChart) -> Unit
) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val chart = items[index]
        val isChecked = checked(chart)
        val isEnabled = enabled(chart)
        val chartNote = note(chart)
        // Keyed on onClick and chart, remember returns the same action object across
        // recompositions until either one changes.
        val onChartClick = remember(onClick, chart) { PickRowsClickAction(onClick, chart) }
        ChartPickRow(
            chart,
            isChecked,
            isEnabled,
            chartNote,
            onChartClick
        )
    }
}
