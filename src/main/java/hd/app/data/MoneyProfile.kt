package hd.app.data

import hd.engine.Authority
import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.Circuit
import hd.engine.Definition
import hd.engine.HdType
import hd.engine.Side
import hd.engine.Stream

/**
 * Everything the Money Profile needs, read off the chart once.
 *
 * The engine exposes the mechanics; this object turns them into the handful of
 * readings the surface speaks about - the money tool, the money market,
 * the two flows, the circuitry, the split, the 6th line, the 3rd line.
 */
class MoneyProfile private constructor(val chart: Chart) {

    /**
     * Declared before the other properties because their initialisers run in declaration order and
     * read d. mix calls state(), which would see d unset if this line moved below it.
     */
    private val d: Definition = chart.definition

    /** Ego as money: defined heart, open heart with ego gates active, or nothing there. */
    enum class Ego(val key: String) { DEFINED("defined"), OPEN("open"), EMPTY("empty") }

    /** The two flows that carry money. */
    enum class Flow(val key: String, val stream: Stream) {
        SENSITIVITY("sensitivity", Stream.SENSITIVITY),
        /**
         * The instinct flow is carried by the capitalism stream, so the key and the stream name
         * differ.
         */
        INSTINCT("instinct", Stream.CAPITALISM),
    }

    enum class FlowState(val key: String) { CHANNEL("channel"), GATES("gates"), NONE("none") }

    /** The flavour of circuitry, collapsed to what the surface speaks about. */
    enum class Kind(val key: String) {
        TRIBAL_VOICE("45-21"),
        DEFENSE("defense"),
        LOGIC("logic"),
        ABSTRACT("abstract"),
        KNOWING("knowing"),
        CENTERING("centering"),
        INTEGRATION("integration"),
    }

    /** A 3rd-line gate worth naming: which gate, and which side turned the line. */
    data class Third(val gate: Int, val sides: Set<Side>) {
        /** "personality" | "design" | "both" - the copy keys on it. */
        val sideKey: String get() = when {
            // Two distinct sides in the set read as both. A single design side reads as design,
            // and anything else as personality.
            sides.size == 2 -> "both"
            Side.DESIGN in sides -> "design"
            else -> "personality"
        }
    }

    /** Type key; a projector with mental authority reads as "mental". */
    val typeKey: String =
        if (chart.type == HdType.PROJECTOR && chart.authority == Authority.MENTAL) "mental"
        else when (chart.type) {
            HdType.GENERATOR -> "generator"
            HdType.MANIFESTING_GENERATOR -> "mg"
            HdType.MANIFESTOR -> "manifestor"
            HdType.PROJECTOR -> "projector"
            HdType.REFLECTOR -> "reflector"
        }

    /** Heart centre defined, else open when any ego gate is active, else empty. */
    val ego: Ego = when {
        // A defined heart wins even when no ego gate is active.
        d.isDefined(Center.HEART) -> Ego.DEFINED
        // Open needs only one of the four ego gates active, for example gate 26 alone.
        EGO_GATES.any { it in d.activeGates } -> Ego.OPEN
        else -> Ego.EMPTY
    }

    /** Defined non-ego centres: the tools you have. Ego is never a tool. */
    val tools: List<Center> =
        Center.entries.filter { it != Center.HEART && d.isDefined(it) }

    /** Open non-ego centres: the money market you keep filling. */
    val markets: List<Center> =
        Center.entries.filter { it != Center.HEART && !d.isDefined(it) }

    /** No flow is absent and at least one stands as a channel. */
    val mix: Boolean = Flow.entries.map { state(it) }.let { states ->
        states.none { it == FlowState.NONE } && states.any { it == FlowState.CHANNEL }
    }

    /**
     * Checked in precedence order: a defined channel beats loose gates. One defined sensitivity
     * channel reads CHANNEL whatever else is active.
     */
    fun state(flow: Flow): FlowState {
        val chans = CHANNELS.filter { it.stream == flow.stream }
        if (chans.any { it in d.definedChannels }) return FlowState.CHANNEL
        // A channel counts here when either end gate is active, even though the channel itself is
        // not defined.
        if (chans.any { it.a in d.activeGates || it.b in d.activeGates }) return FlowState.GATES
        return FlowState.NONE
    }

    /** Distinct circuit families among the defined channels. */
    val kinds: List<Kind> = d.definedChannels
        .mapNotNull { kindOf(it) }.distinct().sortedBy { it.ordinal }

    /**
     * Zero means no split, and MoneyTexts then adds no definition key.
     */
    val split: Int = d.splitCount

    /**
     * 3rd-line gates: a gate activated on both sides reads as both.
     */
    val thirds: List<Third> = chart.activations
        .filter { it.line == 3 }
        .groupBy { it.gate }
        .map { (gate, acts) -> Third(gate, acts.mapTo(HashSet()) { it.side }) }
        .sortedBy { it.gate }

    /**
     * True when either the personality or the design line of the profile is 6, as in 6/2 or 3/6.
     */
    val sixth: Boolean = chart.profile.personality == 6 || chart.profile.design == 6

    companion object {
        /** The gates that are the ego speaking money. */
        val EGO_GATES = setOf(21, 26, 40, 51)

        fun of(chart: Chart) = MoneyProfile(chart)

        fun kindOf(ch: ChannelDef): Kind? = when (ch.circuit) {
            // Ego-circuit channels that belong to a stream give null, and mapNotNull drops them
            // from kinds. Only stream-less ones read as the tribal voice.
            Circuit.EGO -> if (ch.stream == null) Kind.TRIBAL_VOICE else null
            Circuit.DEFENSE -> Kind.DEFENSE
            Circuit.UNDERSTANDING -> Kind.LOGIC
            Circuit.SENSING -> Kind.ABSTRACT
            Circuit.KNOWING -> Kind.KNOWING
            Circuit.CENTERING -> Kind.CENTERING
            Circuit.INTEGRATION -> Kind.INTEGRATION
        }

        fun centerKey(c: Center): String = when (c) {
            Center.HEAD -> "head"; Center.AJNA -> "ajna"; Center.THROAT -> "throat"
            // The heart maps to "ego", so its keys read center=ego, matching leakEgo.
            Center.G -> "g"; Center.HEART -> "ego"; Center.SPLEEN -> "spleen"
            Center.SOLAR_PLEXUS -> "plexus"; Center.SACRAL -> "sacral"
            Center.ROOT -> "root"
        }
    }
}
