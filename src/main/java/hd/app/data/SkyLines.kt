package hd.app.data

import hd.engine.Planet
import hd.engine.Julian
import hd.engine.Side
import java.time.Instant
import hd.engine.Chart
import hd.engine.ChannelDef
import hd.engine.CircuitGroup
import hd.engine.DefinitionKind
import hd.engine.FixingKind
import hd.engine.Splits
import hd.engine.fixingOf

/**
 * The line stays of the personality planets over [from] to [to]: for each planet, the spans in
 * which it holds one gate and line, ordered by start.
 */
class SkyLines(val from: Instant, val to: Instant, val stays: List<LineStay>) {

    /** The stays inside [gate] overlapping [a, b), clipped to that span. */
    fun inGate(gate: Int, a: Instant, b: Instant): List<LineStay> = stays
        .filter { it.gate == gate && it.end > a && it.start < b }
        .map { LineStay(it.planet, maxOf(it.start, a), minOf(it.end, b), it.gate, it.line) }

    companion object {
        /** Builds the stays from the personality chart at [from] and the line ingresses up to [to]. */
        fun of(from: Instant, to: Instant): SkyLines {
            // One open stay per planet, running to the end of the range until an ingress closes
            // it.
            val bodies = hashMapOf<Planet, LineStay>()
            for (a in Engine.chart(from).activations)
                if (a.side == Side.PERSONALITY && a.planet.activates)
                    bodies[a.planet] = LineStay(a.planet, from, to, a.gate, a.line)
            val stays = mutableListOf<LineStay>()
            for (ingress in Engine.lineIngresses(from, to)) {
                val at = Julian.toInstant(ingress.jd)
                // An ingress closes the planet's open stay at the ingress instant and opens the
                // next one from there.
                bodies[ingress.planet]?.let { stays += LineStay(it.planet, it.start, at, it.gate, it.line) }
                bodies[ingress.planet] = LineStay(ingress.planet, at, to, ingress.gate, ingress.line)
            }
            // Stays still open run to the end of the range.
            stays += bodies.values
            // Drops zero-length stays, such as one closed by an ingress exactly at from.
            return SkyLines(from, to, stays.filter { it.end > it.start }.sortedBy { it.start })
        }
    }
}

/** The other gate of the channel. */
fun partnerGate(ch: ChannelDef, gate: Int): Int = if (ch.a == gate) ch.b else ch.a

/**
 * Loudness across [a, b]: the span is cut at every start and end of a sky stay
 * in the partner gate, and each piece takes the loudest pairing of the natal
 * lines in the linked gate with the sky's lines there. Equal neighbours merge.
 */
internal fun loudness(natal: Chart, ch: ChannelDef, link: ChannelLink,
             a: Instant, b: Instant, sky: SkyLines): List<LoudRun> {
    val g = link.gate ?: return emptyList()
    val red = natal.activations.filter { it.gate == g }.map { it.line }.toSet()
    if (red.isEmpty()) return emptyList()
    val stays = sky.inGate(partnerGate(ch, g), a, b)
    // Every stay start and end, plus a and b, clipped to [a, b], so stays reaching past the window
    // are cut at its ends.
    val edges = (stays.flatMap { listOf(it.start, it.end) } + listOf(a, b))
        .filter { !it.isBefore(a) && !it.isAfter(b) }.distinct().sorted()
    val out = mutableListOf<LoudRun>()
    for (i in 0 until edges.lastIndex) {
        val s = edges[i]; val e = edges[i + 1]
        // Edges include every stay boundary, so a stay either covers a whole piece or misses it;
        // only covering stays count.
        val black = stays.filter { !it.start.isAfter(s) && !it.end.isBefore(e) }.map { it.line }
        // Pieces with no sky line give no run, so the result can have gaps.
        if (black.isEmpty()) continue
        // Both lists are non-empty here; the highest ordinal counts as loudest.
        val loud = red.flatMap { r -> black.map { Loudness.of(r, it) } }.maxBy { it.ordinal }
        // Merge only when the runs touch and match; a skipped piece leaves a gap and starts a new
        // run.
        if (out.lastOrNull()?.let { it.loudness == loud && it.end == s } == true) {
            out[out.lastIndex] = LoudRun(out.last().start, e, loud)
        } else {
            out.add(LoudRun(s, e, loud))
        }
    }
    return out
}

/**
 * For each natal line in the linked gate, the stretches in which its exalting
 * or detrimenting planet stays in the partner gate or in the gate itself;
 * overlapping stays of the same planet are merged into one stretch.
 */
internal fun skyFixings(natal: Chart, ch: ChannelDef, link: ChannelLink,
               a: Instant, b: Instant, sky: SkyLines): List<SkyFixing> {
    val own = link.gate ?: return emptyList()
    val partner = partnerGate(ch, own)
    // Stays from both gates are pooled, so one planet's stays in either gate merge into one
    // stretch.
    val fixes = sky.inGate(partner, a, b) + sky.inGate(own, a, b)
    val out = mutableListOf<SkyFixing>()
    for (line in natal.activations.filter { it.gate == own }.map { it.line }.distinct().sorted()) {
        val fixing = fixingOf(own, line)
        for ((kind, planet) in listOf(FixingKind.EXALTATION to fixing.exaltation,
                                      FixingKind.DETRIMENT to fixing.detriment)) {
            if (planet == null) continue
            var run: Pair<Instant, Instant>? = null
            // Sorting by start lets one open run absorb each later stay; a stay starting exactly
            // at the run's end still joins it.
            for (s in fixes.filter { it.planet == planet }.sortedBy { it.start }) {
                val r = run
                if (r != null && !s.start.isAfter(r.second)) run = r.first to maxOf(r.second, s.end)
                else { r?.let { out.add(SkyFixing(own, line, kind, planet, it.first, it.second)) }; run = s.start to s.end }
            }
            run?.let { out.add(SkyFixing(own, line, kind, planet, it.first, it.second)) }
        }
    }
    return out
}

/** The fixing term of a planet by its speed group: fast movers are short, slow ones years. */
fun fixTerm(p: Planet): String = when (speedGroup(p)) {
    "sun", "moon", "inner" -> "short"
    "middle" -> "season"
    "nodes" -> "season"
    else -> "years"
}

/** Whether the channel belongs to the individual circuit group. */
fun individual(ch: ChannelDef): Boolean = ch.circuit.group == CircuitGroup.INDIVIDUAL
fun ownIndividual(natal: Chart): Boolean = natal.definition.definedChannels.any(::individual)

/** "quad" for a quadruple definition, "narrow" when a bridge channel is among the own gates, else "wide". */
fun bridgeKind(natal: Chart, span: TransitSpan): String = when {
    Splits.kindOf(natal.definition) == DefinitionKind.QUADRUPLE -> "quad"
    span.bridgeChannels.any { it in span.ownGates } -> "narrow"
    else -> "wide"
}
