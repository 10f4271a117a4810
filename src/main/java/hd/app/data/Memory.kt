package hd.app.data

import hd.engine.Center
import hd.engine.Chart

/**
 * Memory readings of a chart: the memory ways its active gates touch, and the
 * undefined solar plexus and head.
 */
object Memory {
    /**
     * Which memory ways this chart navigates: each way with at least one active gate;
     * both gates active makes a full channel. Full channels first.
     */
    fun ways(chart: Chart): List<MemoryReading> {
        val active = chart.definition.activeGates
        return MemoryWay.entries.mapNotNull { way ->
            val gates = listOf(way.a, way.b).filter { it in active }.sorted()
            // A way with neither gate active yields nothing; gates are sorted ascending. Sorting
            // on !full puts channels first, ties kept in declaration order.
            if (gates.isEmpty()) null else MemoryReading(way, gates)
        }.sortedWith(compareBy({ !it.full }, { it.way.ordinal }))
    }

    /** The solar plexus and head, where they are undefined in this chart. */
    fun distort(chart: Chart): List<Center> =
        listOf(Center.SOLAR_PLEXUS, Center.HEAD)
            .filter { it in chart.definition.undefinedCenters }
}
