/*
 * Shows this row's strip by storing the chart's id in stripFor.
 */
package hd.app.screens

import androidx.compose.runtime.MutableState
import hd.app.data.SavedChart

internal class ChartRowPickStrip(
    private val chart: SavedChart,
    private val stripFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Any other row's strip closes, since only one id is held.
        stripFor.value = chart.id
    }
}
