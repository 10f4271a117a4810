/*
 * Long-press callback for a chart row that first closes any open strip, then hands the chart to
 * onLongPress.
 */
package hd.app.screens

import androidx.compose.runtime.MutableState
import hd.app.data.SavedChart

internal class ChartRowLongPress(
    private val onLongPress: (SavedChart) -> Unit,
    private val chart: SavedChart,
    private val stripFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        stripFor.value = null
        onLongPress(chart)
    }
}
