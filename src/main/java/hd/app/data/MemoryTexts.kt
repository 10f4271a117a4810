/*
 * Builds the ordered list of text catalog keys for the memory screen from a chart. all() runs top
 * to bottom: mind and body by profile line, the two arrows, a ways frame with one key per
 * Memory.ways reading, a distort frame with one key per undefined solar plexus or head, then the
 * closing how text.
 */
package hd.app.data

import hd.engine.Center
import hd.engine.Chart

/**
 * Memory-screen texts as catalog keys.
 */
object MemoryTexts {
    val ways = TextKey("memory.ways", "part=frame")
    val none = TextKey("memory.none", "part=full")
    val distort = TextKey("memory.distort", "part=frame")
    val how = TextKey("memory.how", "part=full")

    fun mind(line: Int) = TextKey("memory.mind", "line=$line")
    fun body(line: Int) = TextKey("memory.body", "line=$line")
    fun mindArrow(a: hd.engine.Arrow) = TextKey("memory.arrow", "arrow=${arrowKey(a)} system=mind")
    fun brainArrow(a: hd.engine.Arrow) = TextKey("memory.arrow", "arrow=${arrowKey(a)} system=brain")
    /**
     * Any arrow other than LEFT maps to "right".
     */
    private fun arrowKey(a: hd.engine.Arrow) = if (a == hd.engine.Arrow.LEFT) "left" else "right"
    fun channel(w: MemoryWay) = TextKey("memory.channel", "channel=${w.key}")
    fun gate(g: Int) = TextKey("memory.gate", "gate=$g")
    fun distort(c: Center) = TextKey("memory.distort", "center=${centerKey(c)}")

    /**
     * A reading that is not full holds exactly one gate, because Memory.ways drops readings with
     * no active gate, so single() does not throw here.
     */
    fun way(r: MemoryReading) = if (r.full) channel(r.way) else gate(r.gates.single())

    fun all(chart: Chart): List<TextKey> = buildList {
        add(mind(chart.profile.personality))
        add(body(chart.profile.design))
        add(mindArrow(chart.variables.awareness.arrow))
        add(brainArrow(chart.variables.determination.arrow))
        add(ways)
        val readings = Memory.ways(chart)
        // With no readings, the single none key stands in for the whole list.
        if (readings.isEmpty()) add(none) else readings.forEach { add(way(it)) }
        add(distort)
        Memory.distort(chart).forEach { add(distort(it)) }
        add(how)
    }
}
