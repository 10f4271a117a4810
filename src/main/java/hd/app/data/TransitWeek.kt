/*
 * Works out, for a natal chart, the time spans over which transiting bodies add channels to it.
 * spansWith takes each body's gate from a chart cast at the start, walks the ingresses in time
 * order, and at each one closes a span from the cursor up to that moment before moving the body to
 * its new gate. spanOf lays the held gates over the natal activations as personality activations
 * and keeps what the combined definition adds. linkOf and changeOf then classify each added
 * channel. slow restricts all this to SLOW_BODIES within SLOW_REACH days of a moment.
 */
package hd.app.data

import hd.engine.Activation
import hd.engine.Bridge
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.Definition
import hd.engine.DefinitionKind
import hd.engine.Derived
import hd.engine.GapKind
import hd.engine.HdType
import hd.engine.Julian
import hd.engine.Planet
import hd.engine.Position
import hd.engine.Side
import hd.engine.Splits
import java.time.Instant

object TransitWeek {

    const val DAYS = 7

    val SLOW_BODIES: List<Planet> = listOf(
        Planet.MARS, Planet.JUPITER, Planet.SATURN, Planet.URANUS,
        Planet.NEPTUNE, Planet.PLUTO, Planet.NORTH_NODE, Planet.SOUTH_NODE
    )

    const val SLOW_REACH = 400L

    fun hasGaps(natal: Chart) = when (Splits.kindOf(natal.definition)) {
        DefinitionKind.SPLIT, DefinitionKind.QUADRUPLE -> true
        else -> false
    }

    /**
     * Areas minus one, so a split with two areas gives 1 and a quadruple with four areas gives 3.
     */
    fun gapCount(natal: Chart) =
        if (hasGaps(natal)) natal.definition.areas.size - 1 else 0

    fun spans(natal: Chart, from: Instant, to: Instant): List<TransitSpan> =
        spansWith(natal, from, to, null)

    /** Spans of the slow bodies only, SLOW_REACH days either side of [at] */
    fun slow(natal: Chart, at: Instant): SlowWeather {
        // 400 days times 86,400 seconds is 34,560,000 seconds, giving an 800-day window centred on
        // at.
        val from = at.minusSeconds(SLOW_REACH * 86_400L)
        val to = at.plusSeconds(SLOW_REACH * 86_400L)
        return SlowWeather(spansWith(natal, from, to, SLOW_BODIES), from, to)
    }

    private fun spansWith(
        natal: Chart, from: Instant, to: Instant, bodies: List<Planet>?
    ): List<TransitSpan> {
        val start = Engine.chart(from)
        val gates = HashMap<Planet, Int>()
        // Only personality-side activations seed the gates; a null bodies list keeps every body in
        // the start chart.
        for (a in start.activations) if (a.side == Side.PERSONALITY && (bodies == null || a.planet in bodies)) gates[a.planet] = a.gate
        val ings = (if (bodies == null) Engine.transitIngresses(from, to)
                    else Engine.ingresses(Julian.of(from), Julian.of(to), bodies)).sortedBy { it.jd }
        val bridges = bridgesOf(natal)
        val out = ArrayList<TransitSpan>()
        var cursor = from
        fun close(end: Instant) {
            // Skips zero-length spans, such as two ingresses at the same instant or one exactly at
            // from.
            if (end <= cursor) return
            val s = spanOf(natal, cursor, end, gates, bridges)
            // A span with the same channels and link kinds as the previous one extends it
            // instead of starting a new span.
            val prev = out.lastOrNull()
            // Only channels and link kinds are compared, so a merged span keeps the earlier span's
            // centers, type, authority, bridge data and link leads.
            if (prev != null && prev.channels == s.channels && prev.links.mapValues { it.value.kind } == s.links.mapValues { it.value.kind })
                out[out.lastIndex] = TransitSpan(prev.start, s.end, prev.channels, prev.ownGates, prev.centers,
                    prev.type, prev.authority, prev.bridged, prev.bridgeChannels, prev.links)
            else out.add(s)
            cursor = end
        }
        // The span is closed before the gate is updated, so the span ending at an ingress still
        // uses the body's old gate.
        for (ing in ings) { close(Julian.toInstant(ing.jd)); gates[ing.planet] = ing.toGate }
        close(to)
        return out
    }

    private fun bridgesOf(natal: Chart): List<List<Bridge>> =
        if (!hasGaps(natal)) emptyList()
        else Splits.independentGaps(natal.definition).map { g ->
            if (g.kind == GapKind.WIDE) g.bridges.filter { it.channels.size == 1 } else g.bridges
        }

    private fun spanOf(
        natal: Chart, start: Instant, end: Instant, gates: Map<Planet, Int>, bridges: List<List<Bridge>>
    ): TransitSpan {
        // Only the gate comes from the transit; the rest of each position is fixed.
        val acts = gates.map { (p, g) -> Activation(p, Side.PERSONALITY, Position(g, 1, 1, 1, null, 0.0)) }
        val defn = Definition(natal.activations + acts)
        val natalDefn = natal.definition
        val natalGates = natalDefn.activeGates
        val chans = defn.definedChannels.filter { it !in natalDefn.definedChannels }
        // A gap counts as bridged if at least one of its bridges has every channel defined, so
        // bridged counts gaps rather than channels.
        val used = bridges.map { bl -> bl.filter { it.channels.all { c -> c in defn.definedChannels } } }
        val bridged = used.count { it.isNotEmpty() }
        val usedKeys = used.flatten().flatMap { it.channels }.filter { it in chans }.distinct().map { it.key }.toSet()
        // Keeps added channels with at least one end on a gate active in the natal chart.
        val own = chans.filter { it.a in natalGates || it.b in natalGates }.map { it.key }.toSet()
        val centers = defn.definedCenters - natalDefn.definedCenters
        return TransitSpan(start, end, chans, own, centers,
            Derived.type(defn), Derived.authority(defn), bridged, usedKeys,
            chans.associate { it.key to linkOf(natal, it, gates) })
    }

    /** How a transit channel links to the natal chart */
    internal fun linkOf(natal: Chart, ch: ChannelDef, gates: Map<Planet, Int>): ChannelLink {
        // Several bodies can sit on one gate, so this returns every matching body.
        fun who(g: Int) = gates.filterValues { it == g }.keys
        val pa = who(ch.a); val pb = who(ch.b)
        val sides = natal.activations.groupBy({ it.gate }, { it.side })
        // When both ends are natal, gate a is the one reported.
        val natalGate = when { ch.a in sides -> ch.a; ch.b in sides -> ch.b; else -> null }
        val natalSide = natalGate?.let { g ->
            val s = sides.getValue(g).toSet()
            when {
                s.size > 1 -> GateSide.BOTH
                Side.DESIGN in s -> GateSide.DESIGN
                else -> GateSide.PERSONALITY
            }
        }
        val both = pa.isNotEmpty() && pb.isNotEmpty()
        // One transited end gives EM; both transited gives DOMINANCE, or COMPROMISE if the natal
        // chart also holds an end.
        val kind = when {
            both && natalGate != null -> LinkKind.COMPROMISE
            both -> LinkKind.DOMINANCE
            else -> LinkKind.EM
        }
        // With both ends transited, the faster of the two ends' slowest bodies leads;
        // otherwise the slowest body at the transited end.
        val lead = if (both) listOf(pa.slowest(), pb.slowest())
                .minBy { SLOWNESS.indexOf(it) }
            else (if (pa.isEmpty()) pb else pa).slowest()
        return ChannelLink(kind, natalGate, natalSide, lead,
            changeOf(natal, ch, gates))
    }

    /**
     * The slowest body is the one with the highest SLOWNESS index. With Mars alone at one end and
     * Saturn at the other, the lead is Mars, because index 5 is lower than 9.
     */
    private fun Set<Planet>.slowest(): Planet = maxBy { SLOWNESS.indexOf(it) }

    private fun changeOf(natal: Chart, ch: ChannelDef, gates: Map<Planet, Int>): String? {
        // Only bodies on this channel's two gates are added, so the result reflects this channel
        // alone.
        val acts = gates.filterValues { it == ch.a || it == ch.b }
            .map { (p, g) -> Activation(p, Side.PERSONALITY, Position(g, 1, 1, 1, null, 0.0)) }
        val type = natal.type
        val t = Derived.type(Definition(natal.activations + acts))
        fun gen(x: HdType) = x == HdType.GENERATOR || x == HdType.MANIFESTING_GENERATOR
        fun man(x: HdType) = x == HdType.MANIFESTOR || x == HdType.MANIFESTING_GENERATOR
        // The sacral check runs first, so Projector to Manifesting Generator gives "sacral", while
        // Generator to Manifesting Generator gives "motor-throat".
        return when {
            t == type -> null
            gen(t) && !gen(type) -> "sacral"
            man(t) -> "motor-throat"
            else -> null
        }
    }
}

/** Bodies from fastest to slowest */
private val SLOWNESS = listOf(
    Planet.MOON, Planet.MERCURY, Planet.VENUS, Planet.SUN, Planet.EARTH, Planet.MARS,
    Planet.JUPITER, Planet.NORTH_NODE, Planet.SOUTH_NODE, Planet.SATURN,
    Planet.URANUS, Planet.NEPTUNE, Planet.PLUTO
)

/**
 * Uranus, Neptune, Pluto and any other unlisted body fall to "outer".
 */
fun speedGroup(p: Planet) = when (p) {
    Planet.MOON -> "moon"
    Planet.MERCURY, Planet.VENUS, Planet.MARS -> "inner"
    Planet.SUN, Planet.EARTH -> "sun"
    Planet.JUPITER, Planet.SATURN -> "middle"
    Planet.NORTH_NODE, Planet.SOUTH_NODE -> "nodes"
    else -> "outer"
}
