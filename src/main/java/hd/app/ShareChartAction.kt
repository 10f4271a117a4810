/*
 * Binds a sharing helper, a coroutine scope and a snackbar host once, so that sharing a chart
 * becomes a four-argument function value.
 */
package hd.app

import androidx.compose.material3.SnackbarHostState

import hd.app.data.ChartView

import kotlinx.coroutines.CoroutineScope

class ShareChartAction(
    private val sharing: Sharing,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (ChartView, String, String, ChartMap) -> Unit {
    override fun invoke(chart: ChartView, subject: String, text: String, layout: ChartMap) {
        // Here the layout is always passed on explicitly.
        share(sharing, scope, snackbar, chart, subject, text, layout)
    }
}
