/*
 * Gives the same binding as ShareChartAction, but the function value takes no layout, so callers
 * without a ChartMap can share a chart with its subject and text alone.
 */
package hd.app

import androidx.compose.material3.SnackbarHostState

import hd.app.data.ChartView

import kotlinx.coroutines.CoroutineScope

class ShareChartWithDefault(
    private val sharing: Sharing,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (ChartView, String, String) -> Unit {
    override fun invoke(chart: ChartView, subject: String, text: String) {
        // The layout argument is left at its default.
        share(sharing, scope, snackbar, chart, subject, text)
    }
}
