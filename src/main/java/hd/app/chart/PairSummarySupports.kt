/*
 * Renders the summary's supporting points as openable items, with texts looked up by key and taps
 * passed to onOpen.
 */
package hd.app.chart

import androidx.compose.runtime.Composable

class PairSummarySupports(private val summary: PairSummaryData, private val texts: Map<String, String>, private val onOpen: (SummaryTarget) -> Unit) {
    @Composable
    fun Content() = Points(summary.supports, "sum-sup", { texts[summaryKey(it)] }, onOpen)
}
