/*
 * Shows the summary text chosen by the summary's spark id, or nothing when texts lacks that key.
 */
package hd.app.chart

import androidx.compose.runtime.Composable

class PairSummarySpark(private val summary: PairSummaryData, private val texts: Map<String, String>) {
    @Composable
    fun Content() {
        val spark = texts[summaryKey(listOf("spark=${summary.sparkId}"))]
        if (spark != null) Markup(spark)
    }
}
