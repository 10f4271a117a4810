package hd.app.data

import hd.engine.Activation
import hd.engine.Chart
import hd.engine.Definition
import hd.engine.Derived
import hd.engine.FixingKind
import hd.engine.GATE_PARTNERS
import hd.engine.Julian
import hd.engine.Planet
import hd.engine.Position
import hd.engine.Side
import hd.engine.fixingOf
import java.time.Duration
import java.time.Instant

/**
 * LONG WEATHER — visits of the slow bodies to gates over a window around a
 * given instant, each with what it would add to a natal chart.
 */
object LongWeather {

    /** Days looked ahead of the given instant (three years). */
    const val AHEAD_DAYS = 1095L
    /** Days looked back from the given instant (eight years). */
    const val BACK_DAYS = 2920L

    /** The slow bodies whose gate visits are tracked. */
    val BODIES = listOf(
        Planet.NORTH_NODE, Planet.SOUTH_NODE,
        Planet.JUPITER, Planet.SATURN,
        Planet.URANUS, Planet.NEPTUNE, Planet.PLUTO,
    )

    /**
     * A gap of at least this many days between two stays of the same body
     * in the same gate starts a new visit instead of extending the old one.
     */
    private const val RETURN_DAYS = 300L

    /**
     * Every visit of a body in [BODIES] to a gate between [BACK_DAYS] before
     * and [AHEAD_DAYS] after [at] that has any effect on [natal], sorted by
     * start.
     */
    fun of(natal: Chart, at: Instant): List<LongVisit> {
        // The window runs from BACK_DAYS before to AHEAD_DAYS after `at`, converted to seconds.
        // For example, 1095 days * 86,400 = 94,608,000 seconds ahead.
        val past = at.minusSeconds(BACK_DAYS * 86_400)
        val future = at.plusSeconds(AHEAD_DAYS * 86_400)

        // Gate each body holds at the start of the window.
        val startGate = Engine.chart(past).activations
            .filter { it.side == Side.PERSONALITY && it.planet in BODIES }
            .associate { it.planet to it.gate }

        // Sorting by jd keeps each body's stays in time order when they are built below.
        val ingresses = Engine.ingresses(Julian.of(past), Julian.of(future), BODIES).sortedBy { it.jd }
        // Line ingresses are only fetched from `at` onward, since they only bound the line stage
        // of the current visit.
        val liveIngresses = Engine.lineIngresses(at, future, BODIES)
        val sky = Engine.chart(at).activations
            .filter { it.side == Side.PERSONALITY && it.planet in BODIES }
            .associateBy { it.planet }

        val out = mutableListOf<LongVisit>()
        for (planet in BODIES) {
            // A body with no personality activation at the window start gets no visits.
            val start = startGate[planet] ?: continue  // no position at the window start
            // Consecutive stays: the starting gate, then one per gate ingress.
            val stays = mutableListOf<Triple<Int, Instant, Instant>>()
            var gate = start
            var from = past
            for (step in ingresses.filter { it.planet == planet }) {
                val to = Julian.toInstant(step.jd)
                stays.add(Triple(gate, from, to))
                gate = step.toGate
                from = to
            }
            // The last stay always runs to the window end.
            stays.add(Triple(gate, from, future))

            // Stays in the same gate are merged into one visit unless a stay
            // starts RETURN_DAYS or more after the previous one ended.
            val runs = mutableListOf<Pair<Int, MutableList<Pair<Instant, Instant>>>>()
            // A stay counts as a return when it starts at least RETURN_DAYS after the previous
            // stay ended. Example: an end on day 100 and a restart on day 400 make two visits,
            // while a restart on day 399 makes one.
            for ((g, list) in stays.groupBy { it.first }) {
                var run = mutableListOf<Pair<Instant, Instant>>()
                for (s in list.sortedBy { it.second }) {
                    if (run.isNotEmpty() &&
                        Duration.between(run.last().second, s.second) >= Duration.ofDays(RETURN_DAYS)) {
                        runs.add(g to run); run = mutableListOf()
                    }
                    run.add(s.second to s.third)
                }
                if (run.isNotEmpty()) runs.add(g to run)
            }

            for ((g, segs) in runs) {
                // A visit spans from its first stay's start to its last stay's end, including any
                // days spent in other gates in between.
                val a = segs.first().first
                val b = segs.last().second
                val fx = effectsOf(natal, planet, g)
                if (fx.isEmpty) continue
                // Only the visit under way at `at` gets a line stage, and only
                // while the body's current activation is in this visit's gate.
                val stage = if (at < a || at >= b) null
                    else sky[planet]?.takeIf { c -> c.gate == g }?.line?.let { line ->
                        // The stage ends at this planet's next line ingress after `at`.
                        val nextLine = liveIngresses
                            .firstOrNull { i -> i.planet == planet && Julian.toInstant(i.jd) > at }
                            ?.jd?.let { j -> Julian.toInstant(j) }
                        // nextLine is null when the body has no further line ingress before the
                        // window end.
                        LineStage(line, nextLine)
                    }
                // starts is true when the visit began at the window start, so it may have begun
                // earlier.
                out.add(LongVisit(planet, g, a, b, segs,
                    openStart = a <= past, openEnd = b >= future, effects = fx, stage = stage))
            }
        }
        return out.sortedBy { it.start }
    }

    /** What a body standing in [gate] adds to [natal]: channels, centers,
     *  joined areas, a type change and the line fixings it touches. */
    fun effectsOf(natal: Chart, planet: Planet, gate: Int): VisitEffects {
        val added = Activation(planet, Side.PERSONALITY,
            Position(gate, 1, 1, 1, null, 0.0))
        val before = natal.definition
        val after = Definition(natal.activations + added)
        // GATE_PARTNERS is indexed from zero, so gate must be at least 1.
        val gates = setOf(gate) + GATE_PARTNERS[gate - 1]
        return VisitEffects(
            channels = after.definedChannels.filter { it !in before.definedChannels },
            centers = after.definedCenters - before.definedCenters,
            bridged = TransitWeek.hasGaps(natal)
                && after.areas.size < before.areas.size,
            type = Derived.type(after).takeIf { it != natal.type },
            // Natal lines in this gate or its partner gates whose exaltation
            // or detriment is this body.
            fixes = natal.activations
                .filter { it.gate in gates }
                .map { it.gate to it.line }.distinct()
                .flatMap { (cg, cl) ->
                    val f = fixingOf(cg, cl)
                    // One natal line can yield both an exaltation and a detriment fix for the same
                    // body.
                    listOfNotNull(
                        if (f.exaltation == planet) LineFix(cg, cl, FixingKind.EXALTATION) else null,
                        if (f.detriment == planet) LineFix(cg, cl, FixingKind.DETRIMENT) else null,
                    )
                },
        )
    }
}
