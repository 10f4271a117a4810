package hd.app.chart

import hd.engine.Gap

/**
 * Matching on mode is exact and case-sensitive, so "Not" counts as closed.
 */
class GapReading(
    val gap: Gap,
    val mode: String,
    val partnerGates: Set<Int>,
    val partnerChannels: List<String>,
) {
    /** True for every [mode] except "not". */
    val closed: Boolean get() = mode != "not"
}
