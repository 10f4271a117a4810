/*
 * Tallies activations by line, group and quarter, and exposes the most frequent line and group.
 */
package hd.engine

data class Distribution(
    val byLine: Map<Int, Int>,
    val byGroup: Map<CircuitGroup, Int>,
    val byQuarter: Map<Quarter, Int>,
    val total: Int,
    val distinctGates: Int,
) {
    /**
     * Null when total is zero; on ties the first maximal entry wins.
     */
    val topLine: Pair<Int, Int>? get() = if (total == 0) null else byLine.maxByOrNull { it.value }?.let { it.key to it.value }
    val topGroup: Pair<CircuitGroup, Int>? get() = if (total == 0) null else byGroup.maxByOrNull { it.value }?.let { it.key to it.value }
}
