/*
 * Shows the summary's hot points as openable items, with each text looked up by its key parts, or
 * a calm message when there are none.
 */
package hd.app.chart

import androidx.compose.runtime.Composable

class PairSummaryHots(private val summary: PairSummaryData, private val texts: Map<String, String>, private val onOpen: (SummaryTarget) -> Unit) {
    @Composable
    fun Content() {
        if (summary.hots.isEmpty()) {
            // With no hots, the fixed key end=calm is shown only if texts holds an entry for it.
            val empty = texts[summaryKey(listOf("end=calm"))]
            if (empty != null) Markup(empty)
        } else {
            Points(summary.hots, "sum-hot", { texts[summaryKey(it)] }, onOpen)
        }
    }
}
