package hd.app

import androidx.compose.material3.SnackbarHostState
import hd.app.data.ChartView
import kotlinx.coroutines.CoroutineScope

/*
 * Hands a chart view and its two labels to share(), leaving the chart map at its default.
 */
private class ShareAction(private val sharing: Sharing, private val scope: CoroutineScope, private val snackbar: SnackbarHostState) :
    (ChartView, String, String) -> Unit {
    /**
     * This expression body returns whatever share() returns, which must be Unit to match the
     * function type.
     */
    override fun invoke(chart: ChartView, name: String, subtitle: String) =
        share(sharing, scope, snackbar, chart, name, subtitle)
}
