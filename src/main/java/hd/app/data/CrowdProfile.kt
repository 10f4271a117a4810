package hd.app.data

import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.Circuit
import hd.engine.CircuitGroup
import hd.engine.Definition
import hd.engine.GATE_CENTER
import hd.engine.HdType

/**
 * What the career section needs from a chart, computed once over its definition.
 */
class CrowdProfile private constructor(val chart: Chart) {
    private val definition: Definition = chart.definition
    private val career = CareerProfile.of(chart)

    /** The WA channels this chart runs. */
    val own: List<ChannelDef> = career.waChannels

    /** The chart's gates that belong to WA channels. */
    val waGates: Set<Int> = career.waGates

    /** "own" when the chart runs a WA channel, "gates" when it only holds WA gates, else "none". */
    val state: String = when {
        // own is checked first, so a chart with both WA channels and WA gates is "own".
        own.isNotEmpty() -> "own"
        waGates.isNotEmpty() -> "gates"
        else -> "none"
    }

    /** Each circle with how many of its gates the chart activates. */
    val circles: List<Circle> = CIRCLES.map { (key, gates) ->
        Circle(key, gates, gates.count { it in definition.activeGates })
    }

    /**
     * The circle with the highest share of active gates, preferring circles with at least two of them;
     * the first circle when none has any.
     */
    val pull: String = (circles.filter { it.have >= 2 }.ifEmpty { circles.filter { it.have >= 1 } })
        .sortedWith(compareByDescending<Circle> { it.share }.thenByDescending { it.have })
        .firstOrNull()?.key ?: CIRCLES.first().first

    /** The gates of the pull circle that the chart activates. */
    val lit: List<Int> = CIRCLES.first { it.first == pull }.second.filter { it in definition.activeGates }

    val split: Int = definition.splitCount

    /** Flags describing the chart. */
    val marks: List<String> = buildList {
        if (chart.type == HdType.PROJECTOR) add("type=projector")
        if (!definition.isDefined(Center.G)) add("center=g")
        // Only a chart with no WA channel and at least MANY_GATES WA gates gets this mark.
        if (own.isEmpty() && waGates.size >= MANY_GATES) add("gates=many")
        // A split count of zero or below adds no definition mark.
        when (split) {
            1 -> add("definition=single")
            2 -> add("definition=split")
            in 3..Int.MAX_VALUE -> add("definition=multi")
        }
        // individual and environment are getters with no backing field, so reading them here,
        // before their declarations, gives real values. As initialized vals they would still hold
        // their defaults at this point.
        if (individual) add("part=individual")
        if (definition.definedChannels.any { it.key == "20-34" }) add("channel=20-34")
        if (!definition.isDefined(Center.ROOT) && (definition.activeGates.let { 25 in it || 51 in it })) {
            add("root=pressure")
        }
        environment?.let { add("env=$it") }
    }

    /**
     * The circuit groups of the defined channels through the throat when it is defined; otherwise
     * "undefined" when the chart activates a throat gate, else "open".
     */
    val throat: List<String> = if (definition.isDefined(Center.THROAT)) {
        // GATE_CENTER is indexed from zero, so gate n sits at n - 1. Groups are deduplicated and
        // ordered by enum ordinal, so the list order does not depend on the order of the channels.
        definition.definedChannels
            .filter { GATE_CENTER[it.a - 1] == Center.THROAT || GATE_CENTER[it.b - 1] == Center.THROAT }
            .map { it.circuit.group }
            .distinct()
            .sortedBy { it.ordinal }
            .map { GROUP_KEYS.getValue(it) }
    } else if (definition.activeGates.any { GATE_CENTER[it - 1] == Center.THROAT }) {
        listOf("undefined")
    } else {
        listOf("open")
    }

    /** The time circuits in play, past when sensing is defined and future when understanding is. */
    val time: List<String> = buildList {
        // future is added before past in the list.
        if (definition.definedChannels.any { it.circuit == Circuit.UNDERSTANDING }) add("future")
        if (definition.definedChannels.any { it.circuit == Circuit.SENSING }) add("past")
    }

    /** The circles that contain both gates of one of the chart's defined channels. */
    val bases: List<String> = CIRCLES.filter { (_, gates) ->
        definition.definedChannels.any { it.a in gates && it.b in gates }
    }.map { it.first }

    /** Every defined channel is individual, and there is at least one. */
    val individual: Boolean
        get() = definition.definedChannels.isNotEmpty() &&
            definition.definedChannels.all { it.circuit.group == CircuitGroup.INDIVIDUAL }

    /** "low" or "high" from the color of the leading environment position, else none. */
    private val environment: String?
        get() = when (chart.variables.environment.leading.position.color) {
            // Any other color yields null, and marks then gets no env entry.
            1 -> "low"
            2, 3, 5 -> "high"
            else -> null
        }

    /** A circle, its gates and how many of them the chart activates. */
    data class Circle(val key: String, val gates: Set<Int>, val have: Int) {
        /**
         * Every circle has at least two gates, so this never divides by zero. For example, "25-51"
         * with one active gate gives 0.5.
         */
        val share get() = have.toDouble() / gates.size
    }

    companion object {
        const val MANY_GATES = 4

        /** The circles, each keyed by a channel, with their member gates. */
        val CIRCLES: List<Pair<String, Set<Int>>> = listOf(
            "21-45" to setOf(54, 32, 44, 26, 19, 49, 37, 40),
            "2-14" to setOf(61, 24, 43, 23, 8, 1),
            "25-51" to setOf(10, 34),
            "3-60" to setOf(38, 28, 39, 55, 57, 20, 12, 22),
            "27-50" to setOf(63, 4, 17, 62, 48, 16, 18, 58, 52, 9, 5, 15, 7, 31),
            "6-59" to setOf(53, 42, 29, 46, 13, 33, 11, 56, 35, 36, 64, 47, 41, 30),
        )
        /**
         * getValue throws for a group that has no key here.
         */
        private val GROUP_KEYS = mapOf(
            CircuitGroup.INDIVIDUAL to "individual",
            CircuitGroup.TRIBAL to "tribal",
            CircuitGroup.COLLECTIVE to "collective",
        )

        /**
         * The constructor is private, so profiles are only built through this function.
         */
        fun of(chart: Chart) = CrowdProfile(chart)
    }
}
