/*
 * Carries one summary point's id, facets, text, target and integer weight.
 */
package hd.app.chart

class SummaryPoint(
    val id: String,
    val facets: List<String>,
    val title: String,
    val note: String,
    val target: SummaryTarget,
    val weight: Int,
)
