/*
 * Tap callback for a chart row, sharing stripFor with the other row callbacks.
 */
package hd.app.screens

import androidx.compose.runtime.MutableState
import hd.app.data.SavedChart

internal class ChartRowOpen(
    private val onOpen: (SavedChart) -> Unit,
    private val chart: SavedChart,
    private val stripFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // While any strip is open, a tap only closes it, so the chart opens only when no strip is
        // showing.
        if (stripFor.value != null) {
            stripFor.value = null
        } else {
            onOpen(chart)
        }
    }
}
