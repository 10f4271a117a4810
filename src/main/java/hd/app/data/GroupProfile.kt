package hd.app.data

import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.CircuitGroup
import hd.engine.CrossAngle
import hd.engine.GATE_CENTER
import hd.engine.HdType
import hd.engine.PENTA_GATES
import hd.engine.Side

/**
 * Group-related reading of a chart: penta gates and fields, where the penta channels sit, defined outer
 * centers, the emotional Solar Plexus and its waves, the defined Heart, the open centers, the cross angle
 * and the dominant lines of the penta activations.
 */
class GroupProfile private constructor(val chart: Chart) {
    private val definition = chart.definition

    enum class TypeGroup(val key: String) { GENERATOR("generator"), PROJECTOR("projector"), MANIFESTOR("manifestor"), REFLECTOR("reflector") }
    enum class Place(val key: String) { DYNAMO("dynamo"), BOTH("both"), UPPER("upper"), LOWER("lower"), GATES("gates"), FEW("few"), NONE("none") }

    val typeGroup: TypeGroup = when (chart.type) {
        HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> TypeGroup.GENERATOR
        HdType.PROJECTOR -> TypeGroup.PROJECTOR
        HdType.MANIFESTOR -> TypeGroup.MANIFESTOR
        HdType.REFLECTOR -> TypeGroup.REFLECTOR
    }
    /**
     * Manifesting generators keep their own "mg" key, though typeGroup merges them with
     * generators.
     */
    val typeKey: String = if (chart.type == HdType.MANIFESTING_GENERATOR) "mg" else typeGroup.key

    /** The penta gates that are active in this chart. */
    val gates: Set<Int> = PENTA_GATES.filterTo(mutableSetOf()) { it in definition.activeGates }

    /** One penta field per channel: "channel" (both gates), the single active gate, or "none". */
    data class Field(val a: Int, val b: Int, val upper: Boolean, val state: String) {
        val key get() = "$a-$b"
    }
    val fields = ORDER.map { (a, b, upper) ->
        val state = when {
            a in definition.activeGates && b in definition.activeGates -> "channel"
            // A lone active gate is stored as its number in text, e.g. "31".
            a in definition.activeGates -> "$a"
            b in definition.activeGates -> "$b"
            else -> "none"
        }
        Field(a, b, upper, state)
    }

    val place: Place = run {
        val live = fields.filter { it.state == "channel" }
        val up = live.count { it.upper }; val down = live.size - up
        when {
            // Dynamo is checked before BOTH, so it wins over it. It needs the generator group
            // (which includes manifesting generators), at least three penta channels, and at least
            // one of them lower.
            typeGroup == TypeGroup.GENERATOR && live.size >= 3 && down > 0 -> Place.DYNAMO
            up > 0 && down > 0 -> Place.BOTH
            up > 0 -> Place.UPPER
            down > 0 -> Place.LOWER
            // This branch is reached only when no penta channel is complete, so it counts loose
            // gates alone.
            gates.size >= GATES_THRESHOLD -> Place.GATES
            gates.isNotEmpty() -> Place.FEW
            else -> Place.NONE
        }
    }

    /** Defined centers among those outside the penta. */
    val outside: List<Center> = OUTSIDE.filter { definition.isDefined(it) }
    val emotional: Boolean = definition.isDefined(Center.SOLAR_PLEXUS)

    private val waveChannels: List<ChannelDef> = definition.definedChannels.filter {
        // GATE_CENTER is indexed from zero, while gate numbers start at 1.
        GATE_CENTER[it.a - 1] == Center.SOLAR_PLEXUS || GATE_CENTER[it.b - 1] == Center.SOLAR_PLEXUS
    }
    /**
     * Every Solar Plexus channel's circuit group must be a WAVE_KINDS key, or getValue throws. The
     * result is sorted alphabetically.
     */
    val waves: List<String> = waveChannels.map { WAVE_KINDS.getValue(it.circuit.group) }.distinct().sorted()
    val waveToThroat: Boolean = emotional && definition.connected(Center.SOLAR_PLEXUS, Center.THROAT)
    val waveSide: String? = run {
        val waveGates = waveChannels.flatMap { listOf(it.a, it.b) }.toSet()
        val sides = chart.activations.filter { it.gate in waveGates }.map { it.side }.toSet()
        // Side counts every activation of any gate in a wave channel, not just the Solar Plexus
        // gate.
        when { sides.isEmpty() -> null; sides.size > 1 -> "both"; sides.contains(Side.DESIGN) -> "design"; else -> "personality" }
    }
    val egoDefined: Boolean = definition.isDefined(Center.HEART)
    val openCenters: List<Center> = Center.entries.filter { !definition.isDefined(it) }

    val angle: CrossAngle? = chart.profile.angle

    /**
     * The most frequent lines among the activations of penta gates, at most two. Ties are ordered by the
     * earliest activation of each line: lower planet first, personality before design.
     */
    val lines: List<Int> = run {
        val lit = chart.activations.filter { it.gate in PENTA_GATES }
        // This early return is needed because max() throws on an empty collection.
        if (lit.isEmpty()) emptyList()
        else {
            val byLine = lit.groupingBy { it.line }.eachCount()
            val top = byLine.values.max()
            // Tied lines are ranked by planet.ordinal * 2 plus 0 for personality or 1 for design.
            // For example, planet ordinal 3 gives 6 on the personality side and 7 on the design
            // side, so personality wins a tie on the same planet.
            byLine.filterValues { it == top }.keys
                .sortedBy { line -> lit.filter { it.line == line }.minOf { it.planet.ordinal * 2 + (if (it.side == Side.PERSONALITY) 0 else 1) } }
                .take(2)
        }
    }

    companion object {
        const val GATES_THRESHOLD = 4
        // Penta channels as (gate, gate, upper).
        private val ORDER = listOf(
            Triple(7, 31, true), Triple(1, 8, true), Triple(13, 33, true),
            Triple(5, 15, false), Triple(29, 46, false), Triple(2, 14, false),
        )
        private val OUTSIDE = listOf(Center.HEAD, Center.AJNA, Center.HEART, Center.SPLEEN, Center.SOLAR_PLEXUS, Center.ROOT)
        private val WAVE_KINDS = mapOf(
            CircuitGroup.TRIBAL to "tribal", CircuitGroup.INDIVIDUAL to "individual", CircuitGroup.COLLECTIVE to "collective",
        )

        fun of(chart: Chart) = GroupProfile(chart)
        /** Key for a cross angle. */
        fun angleKey(a: CrossAngle) = when (a) { CrossAngle.RIGHT -> "right"; CrossAngle.JUXTAPOSITION -> "juxta"; CrossAngle.LEFT -> "left" }
    }
}
