/*
 * Builds a JSON summary of where each planet in PLANETS is exalted or in detriment across
 * LINE_FIXING, read as six consecutive entries per gate. For each planet, json walks every entry
 * and increments tallies per line number, center, quarter and circuit. It then writes them out in
 * enum order. GATE_CIRCUITS is computed once from CHANNELS so that each gate's count can be split
 * evenly across the distinct circuits of its channels.
 */
package hd.engine

import java.util.Locale

object PlanetFixingStats {

    /** Планеты, которые экзальтируются или падают хотя бы в одной линии. */
    val PLANETS: List<Planet> = Planet.entries
        .filter { p -> LINE_FIXING.any { it.exaltation == p || it.detriment == p } }

    /** Контуры каналов каждого гейта, без повторов. */
    private val GATE_CIRCUITS = Array(64) { g ->
        CHANNELS
            .filter { it.a == g + 1 || it.b == g + 1 }
            .map { it.circuit }
            .distinct()
    }

    /** JSON: для каждой планеты — в каких линиях / центрах / контурах / четвертях гейтов экзальтируется, а где в падении. */
    fun json(): String {
        val noValue = doubleArrayOf(0.0, 0.0)
        val sb = StringBuilder("""{"lines":${LINE_FIXING.size},"planets":[""")
        PLANETS.forEachIndexed { i, planet ->
            if (i > 0) sb.append(',')
            // Each slot clones the template, so the six line counters are separate arrays; if they
            // shared noValue, one increment would show up in every line.
            val line = Array(6) { noValue.clone() }             // [экзальтация, падение]
            val byCenter = LinkedHashMap<String, DoubleArray>()
            val byCircuit = LinkedHashMap<String, DoubleArray>() // гейт двух circuits даёт 0.5 каждой
            val byQuarter = LinkedHashMap<String, DoubleArray>()
            // Each map is seeded with every enum entry, so getValue below cannot fail and zero
            // tallies still appear in the output in declaration order.
            for (c in Center.entries) byCenter[c.name] = doubleArrayOf(0.0, 0.0)
            for (c in Circuit.entries) byCircuit[c.name] = doubleArrayOf(0.0, 0.0)
            for (q in Quarter.entries) byQuarter[q.name] = doubleArrayOf(0.0, 0.0)
            var exaltations = 0
            var falls = 0
            LINE_FIXING.forEachIndexed { j, fixing ->
                val gate = j / 6
                for (kind in 0..1) {                             // 0 — экзальтация, 1 — падение
                    // Each circuit gets 1 / size of a hit, so a gate with no channel adds nothing
                    // to any circuit, and circuit totals can fall below ex or det.
                    if (if (kind == 0) fixing.exaltation == planet else fixing.detriment == planet) {
                        if (kind == 0) exaltations++ else falls++
                        line[j % 6][kind]++
                        byCenter.getValue(GATE_CENTER[gate].name)[kind]++
                        byQuarter.getValue(GATE_QUARTER[gate].name)[kind]++
                        for (c in GATE_CIRCUITS[gate]) byCircuit.getValue(c.name)[kind] += 1.0 / GATE_CIRCUITS[gate].size
                    }
                }
            }
            sb.append("""{"planet":"${planet.name}","ex":$exaltations,"det":$falls,"line":{""")
            line.forEachIndexed { k, v -> if (k > 0) sb.append(','); sb.append("\"${k + 1}\":").append(pair(v)) }
            sb.append('}')
            listOf("center" to byCenter, "circuit" to byCircuit, "quarter" to byQuarter)
                .forEach { (key, m) ->
                    sb.append(",\"$key\":{")
                    m.entries.forEachIndexed { k, (name, v) -> if (k > 0) sb.append(','); sb.append("\"$name\":").append(pair(v)) }
                    sb.append('}')
                }
            sb.append('}')
        }
        return sb.append("]}\n").toString()
    }

    private fun pair(v: DoubleArray): String = "[${num(v[0])},${num(v[1])}]"
    /**
     * Whole values print without decimals (2.0 gives "2") and others print with two places (0.5
     * gives "0.50"). Locale.ROOT keeps the decimal point a dot, which JSON needs.
     */
    private fun num(x: Double): String = if (x == Math.rint(x)) "${x.toLong()}" else String.format(Locale.ROOT, "%.2f", x)
}
