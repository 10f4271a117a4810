/*
 * Builds a solar-year reading by comparing a natal chart with a year chart. It finds the centers
 * and channels the combined activations define beyond the natal definition, the node keys for each
 * side, and a note for each new channel. of() computes the new channels and centers once. It then
 * passes the natal gate set and the filtered year activations to the private helpers, which
 * produce solarKey strings and note text.
 */
package hd.app.chart

import hd.engine.Activation
import hd.engine.Center
import hd.engine.Chart
import hd.engine.Definition
import hd.engine.GATE_CENTER
import hd.engine.GATE_PARTNERS
import hd.engine.Planet
import hd.engine.Side

/**
 * Солнечный год: узлы по сторонам [life] (дизайн) и [self] (личность),
 * центры, которые год определяет сверх натальных, и пути, ведущие в них.
 */
class SolarReading(
    val life: SolarSideReading,
    val self: SolarSideReading,
    val centers: List<Pair<String, Int>>,
    val ways: Map<String, List<SolarWay>>,
) {
    companion object {
        private val FAST: List<Planet> = SolarWeave.FAST

        fun of(natal: Chart, year: Chart): SolarReading {
            val n = natal.definition.activeGates
            // Sun and Earth are left out of node lookups and gate phrases, but the combined
            // definition below still includes them.
            val y = year.activations.filter { it.planet != Planet.SUN && it.planet != Planet.EARTH }
            val natalDef = natal.definition
            val combDef = Definition(natal.activations + year.activations)
            val formedChannels = combDef.definedChannels.filter { it !in natalDef.definedChannels }
            val formedCenters = combDef.definedCenters - natalDef.definedCenters
            // Each new center is ranked by how many new channels touch it, with ties broken by
            // center ordinal. The count is then capped at 3, so a center touched by 4 channels
            // sorts first and reports 3.
            val formed = formedCenters
                .map { c ->
                    c to formedChannels.count {
                        GATE_CENTER[it.a - 1] == c || GATE_CENTER[it.b - 1] == c
                    }
                }
                .sortedWith(compareByDescending<Pair<Center, Int>> { it.second }.thenBy { it.first.ordinal })
                .map { (c, n0) -> subjectId(c) to n0.coerceAtMost(3) }
            val ways = formedCenters.associate { c ->
                val key = subjectId(c)
                // The gates are ordered low to high, so gates 34 and 20 give channel 20-34.
                // Channels are sorted by their lower gate.
                val chs = formedChannels
                    .filter { GATE_CENTER[it.a - 1] == c || GATE_CENTER[it.b - 1] == c }
                    .map { minOf(it.a, it.b) to maxOf(it.a, it.b) }
                    .sortedBy { it.first }
                val list = chs.map { (a, b) ->
                    SolarWay(
                        channel = "$a-$b",
                        note = "Путь $a-$b. " +
                            "${ofCarried(n, y, a)} ${ofCarried(n, y, b)}",
                    )
                }
                key to list
            }
            return SolarReading(
                life = ofSide(n, y, Side.DESIGN),
                self = ofSide(n, y, Side.PERSONALITY),
                centers = formed,
                ways = ways,
            )
        }

        /** Ворота [g] не свои, но хотя бы один их партнёр среди своих ворот. */
        private fun ofLinked(n: Set<Int>, g: Int): Boolean =
            g !in n && GATE_PARTNERS[g - 1].any { it in n }

        private fun ofSide(n: Set<Int>, y: List<Activation>, side: Side): SolarSideReading {
            val flank = if (side == Side.DESIGN) "design" else "personality"
            // This throws if the year has no activation of that planet on this side, so both nodes
            // must be present on both sides.
            fun ofSideAt(planet: Planet): Activation = y.first { it.planet == planet && it.side == side }
            val nn = ofSideAt(Planet.NORTH_NODE)
            val sn = ofSideAt(Planet.SOUTH_NODE)
            // Оба узла в своих воротах и образуют пару — ключ оси; иначе ключи отдельных узлов,
            // чьи ворота замыкаются со своими.
            val axis = when {
                // Gives one axis key when both nodes are on natal gates and are partners.
                // Otherwise it gives a close key for each node, south first, whose gate is not
                // natal but partners a natal gate.
                sn.gate in n && nn.gate in n && nn.gate in GATE_PARTNERS[sn.gate - 1] ->
                    listOf(solarKey("axis" to "${minOf(nn.gate, sn.gate)}-${maxOf(nn.gate, sn.gate)}", "side" to flank))
                else -> listOf(sn, nn)
                    .filter { ofLinked(n, it.gate) }
                    .map { solarKey("close" to "${it.gate}", "side" to flank) }
            }
            return SolarSideReading(
                sideKey = flank,
                south = sn,
                north = nn,
                roadKey = solarKey("line" to "${nn.line}", "north" to "${nn.gate}", "side" to flank),
                turnKeys = axis,
            )
        }

        private fun ofCarried(n: Set<Int>, y: List<Activation>, g: Int): String {
            if (g in n) return "Ворота $g ваши."
            // The phrase depends on side and planet. Nodes carry the side's change-point token,
            // and other planets split on FAST.
            val passes = y.filter { it.gate == g }.map { a ->
                val d = a.side == Side.DESIGN
                val side = if (d) "в жизни" else "во взгляде"
                val fast = if (d) "{до_смены_жизни}" else "{до_смены_осознания}"
                val pace = if (d) "{дата_дизайна}" else "{день_рождения}"
                when (a.planet) {
                    Planet.SOUTH_NODE -> "дорогой года, $side, до $fast"
                    Planet.NORTH_NODE -> "дорогой года, $side, с $fast"
                    in FAST -> "с человеком, $side, с $pace"
                    else -> "надолго, $side, с $pace"
                }
            }
            // distinct() merges identical phrases, so two slow planets on one gate and side give a
            // single phrase.
            return "Ворота $g приходят " + passes.distinct().joinToString("; ") + "."
        }
    }
}
