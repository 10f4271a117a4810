/*
 * Derives a read-only view of a Chart: doors are activations in DOOR_GATES whose line is the mind
 * line or its harmony partner. It also builds per-line side sets for gates 59, 6 and 36, lists the
 * undefined centers, and sets string keys for definition kind and type. Every value is computed
 * once in init, and the private constructor is reached through of.
 */
package hd.app.data

import hd.engine.Center
import hd.engine.Chart
import hd.engine.DefinitionKind
import hd.engine.HdType
import hd.engine.Planet
import hd.engine.Side
import hd.engine.Splits

/**
 * Haritadan türetilen salt-okunur profil: kapılar, kapı çizgileri, açık
 * merkezler, tanım türü, tip ve profil anahtarı.
 */
class IntimacyProfile private constructor(val chart: Chart) {

    /**
     * These come from the chart's personality and design profile numbers; a 1/3 profile gives
     * mindLine 1 and bodyLine 3.
     */
    val mindLine: Int = chart.profile.personality
    val bodyLine: Int = chart.profile.design

    val doors: List<Door>
    /** "resonance" | "harmony" | "none" */
    val doorState: String
    val gate59: List<GateLine>
    val gate6: List<GateLine>
    val gate36: List<GateLine>
    /** Tanımlı olmayan merkezler. */
    val openCenters: List<Center>
    val definitionKind: String?
    /** manifestor | generator | projector | reflector */
    val typeKey: String
    /** Profil çiftinin metin anahtarı, ör. "profile.1-3". */
    val profileSubject: String

    init {
        profileSubject = "profile.$mindLine-$bodyLine"
        val acts = chart.activations
            .filter { it.gate in DOOR_GATES && (it.line == mindLine || it.line == harmony(mindLine)) }
        // Grouping by gate and line makes several planets on one gate line a single Door. node is
        // set if any of them is a lunar node, and sides collects every side seen. The sort puts
        // resonance doors first, then node doors, then follows DOOR_GATES order, then line.
        doors = acts.groupBy { it.gate to it.line }.entries.map { (key, rows) ->
            Door(
                gate = key.first,
                line = key.second,
                resonance = key.second == mindLine,
                node = rows.any { it.planet in NODES },
                sides = rows.mapTo(sortedSetOf()) { it.side },
            )
        }.sortedWith(
            compareByDescending<Door> { it.resonance }
                .thenByDescending { it.node }
                .thenBy { DOOR_GATES.indexOf(it.gate) }
                .thenBy { it.line },
        )
        // "resonance" wins whenever any door sits on the mind line itself; harmony-line doors
        // alone give "harmony".
        doorState = when {
            doors.any { it.resonance } -> "resonance"
            doors.isNotEmpty() -> "harmony"
            else -> "none"
        }
        gate59 = gateLines(59)
        gate6 = gateLines(6)
        gate36 = gateLines(36)
        openCenters = Center.entries.filter { !chart.definition.isDefined(it) }
        // When Splits reports NONE, definitionKind is null.
        definitionKind = when (Splits.kindOf(chart.definition)) {
            DefinitionKind.NONE -> null
            DefinitionKind.SINGLE -> "single"
            DefinitionKind.SPLIT -> "split"
            DefinitionKind.TRIPLE -> "triple"
            DefinitionKind.QUADRUPLE -> "quad"
        }
        typeKey = when (chart.type) {
            HdType.MANIFESTOR -> "manifestor"
            // Manifesting generators share the "generator" key.
            HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "generator"
            HdType.PROJECTOR -> "projector"
            HdType.REFLECTOR -> "reflector"
        }
    }

    data class Door(val gate: Int, val line: Int, val resonance: Boolean, val node: Boolean, val sides: Set<Side>)
    data class GateLine(val gate: Int, val line: Int, val sides: Set<Side>, val same: Boolean)

    private fun gateLines(gate: Int): List<GateLine> =
        chart.activations.filter { it.gate == gate }
            .groupBy { it.line }.toSortedMap()
            .map { (line, rows) ->
                GateLine(gate, line, rows.mapTo(sortedSetOf()) { it.side }, line == mindLine || line == bodyLine)
            }

    companion object {
        // Sıra, aynı öncelikteki kapıların sıralamasını da belirler.
        val DOOR_GATES = listOf(19, 49, 37, 40, 39, 55, 22, 12, 41, 30, 36, 35, 59, 6)
        private val NODES = setOf(Planet.NORTH_NODE, Planet.SOUTH_NODE)

        fun of(chart: Chart): IntimacyProfile = IntimacyProfile(chart)

        /** Çizginin uyum eşi: 1↔4, 2↔5, 3↔6. */
        fun harmony(line: Int): Int = if (line <= 3) line + 3 else line - 3
    }
}
