package hd.app.data

import hd.engine.Activation
import hd.engine.Fixings
import hd.engine.GATE_PARTNERS
import hd.engine.Planet
import hd.engine.Position
import hd.engine.Side
import hd.engine.WHEEL
import hd.engine.Wheel
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * Gate crossings, rounds and fixings for Pluto, Neptune and Uranus, read from bundled tables and
 * cached per planet.
 */
object SlowPlanets {
    val PLANETS = listOf(Planet.PLUTO, Planet.NEPTUNE, Planet.URANUS)

    /**
     * The gate [planet] last entered at or before [now], or null if the table has no crossing that
     * early.
     */
    fun gateAt(planet: Planet, now: Instant): Int? =
        crossings(planet).lastOrNull { !it.time.isAfter(now) }?.to

    /**
     * The lines [planet] exalts and the lines it is in detriment on while standing in [gate]. All 64
     * gates are worked out on the first call for a planet and cached.
     */
    fun fixings(planet: Planet, gate: Int): GateFixings {
        // Indexed by gate - 1, so gate must be 1 to 64 or this throws. On a race the list may be
        // built twice, but only one result is kept.
        val everyGate = fixingsCache.getOrPut(planet) { List(64) { fixingsOf(planet, it + 1) } }
        return everyGate[gate - 1]
    }

    // Checks the six lines of the gate itself and of each of its partner gates.
    private fun fixingsOf(planet: Planet, gate: Int): GateFixings {
        // A chart holding only this one activation, so the result depends on the gate and planet
        // alone.
        val fixings = Fixings(listOf(Activation(planet, Side.PERSONALITY, somewhereIn(gate))))
        val exaltation = mutableListOf<FixedLine>()
        val detriment = mutableListOf<FixedLine>()
        // The gate's own lines come first, then its partners in ascending order, so the output
        // order is stable.
        for (g in listOf(gate) + GATE_PARTNERS[gate - 1].sorted())
            for (line in 1..6) {
                val state = fixings.stateOf(g, line)
                if (state.exaltation?.planet == planet) exaltation += FixedLine(g, line)
                if (state.detriment?.planet == planet) detriment += FixedLine(g, line)
            }
        return GateFixings(exaltation, detriment)
    }

    // A nominal position in [gate].
    private fun somewhereIn(gate: Int) = Position(gate, 1, 1, 1, null, 0.0)

    private val fixingsCache = ConcurrentHashMap<Planet, List<GateFixings>>()

    /** [planet]'s gate crossings from its bundled table, in order; empty if there is no table. */
    fun crossings(planet: Planet): List<Crossing> = crossingsCache.getOrPut(planet) {
        // A missing table caches an empty list, so it is not looked up again.
        val json = Resources.text("slow/${planet.name.lowercase()}.json") ?: return@getOrPut emptyList()
        // Entries must have exactly these keys in this order with no spaces; anything else is
        // silently skipped.
        CROSSING.findAll(json).map {
            // A bad timestamp or gate number throws out of getOrPut, leaving nothing cached, so
            // the next call retries the parse.
            Crossing(Instant.parse(it.groupValues[1]), it.groupValues[2].toInt(), it.groupValues[3].toInt())
        }.toList()
    }

    private val crossingsCache = ConcurrentHashMap<Planet, List<Crossing>>()

    /** The rounds [planet] makes from gate 41 back to it, with partial rounds at either end. */
    fun rounds(planet: Planet): List<Round> = roundsCache.getOrPut(planet) {
        val all = crossings(planet).ifEmpty { return@getOrPut emptyList() }

        // An entry into gate 41 starts a round unless the crossing before it already touched 41.
        fun troughRing(i: Int): Boolean {
            // Example: 40→41 right after 41→40 is a step back into gate 41, not a new round.
            if (all[i].to != FIRST_GATE) return false
            if (i == 0) return true
            val before = all[i - 1]
            return before.from != FIRST_GATE && before.to != FIRST_GATE
        }

        val rings = all.indices.filter { troughRing(it) }
        val last = all.lastIndex

        fun round(from: Int, end: Int, partial: Boolean) =
            Round(all[from].time, all[end].time, visits(all, from, end, FIRST_GATE), partial)

        // With no entry into 41 at all, the whole table becomes one partial round in wheel order
        // from the first gate entered.
        if (rings.isEmpty()) {
            return@getOrPut listOf(Round(all[0].time, all[last].time,
                visits(all, 0, last, all[0].to), partial = true))
        }

        buildList {
            // The partial round before the first entry into gate 41, starting wherever the table begins.
            if (rings.first() > 0)
                // Visits stop at the crossing before the first entry into 41, so that entry
                // belongs only to the next round.
                add(Round(all[0].time, all[rings.first()].time,
                    visits(all, 0, rings.first() - 1, all[0].to), partial = true))
            for ((enter, leave) in rings.zipWithNext())
                add(Round(all[enter].time, all[leave].time, visits(all, enter, leave, FIRST_GATE)))
            // The trailing round ends at the last crossing, not at an entry into 41.
            if (rings.last() < last) add(round(rings.last(), last, partial = true))
        }
    }

    /** The round [now] sits in. */
    fun roundAt(planet: Planet, now: Instant): Round? =
        rounds(planet).find { now >= it.from && now < it.to }

    private val roundsCache = ConcurrentHashMap<Planet, List<Round>>()

    /** The gates entered in wheel order from [first] between crossings [enter] and [leave]. */
    private fun visits(all: List<Crossing>, enter: Int, leave: Int, first: Int): List<GateVisit> {
        val order = wheelFrom(first)
        val seen = mutableListOf<GateVisit>()
        var k = 0
        for (at in enter..leave) {
            // Only the next gate in wheel order counts; a step back or a jump is skipped. k never
            // passes the wheel size, so at most one lap is recorded.
            if (k < order.size && all[at].to == order[k]) {
                // After the last gate of the wheel, next wraps back to the first.
                val gate = order[k]; val next = order[(++k) % order.size]
                seen += GateVisit(gate, all[at].time, moves(all, at, gate, next))
            }
        }
        return seen
    }

    /** The crossings in and out of [gate] after it was entered, until it moves on to [next]. */
    private fun moves(all: List<Crossing>, entered: Int, gate: Int, next: Int): List<Crossing> {
        val taken = mutableListOf<Crossing>()
        for (at in entered + 1 until all.size) {
            val c = all[at]
            // Stop once it passes on to the next gate or the crossing no longer touches this gate.
            if (c.from == gate && c.to == next || c.from != gate && c.to != gate) break
            taken += c
        }
        return taken
    }

    /** [gate] and what follows it round the wheel. */
    private fun wheelFrom(gate: Int): List<Int> {
        val i = Wheel.wheelIndex(gate)
        // Rotation: with gate at index i, entry 0 is WHEEL[i], entry 1 is WHEEL[i + 1], wrapping
        // past the end.
        return List(WHEEL.size) { WHEEL[(i + it) % WHEEL.size] }
    }

    // One entry: "t":"<instant>","from":<gate>,"to":<gate>
    private val CROSSING = Regex("""\"t\":\"([^\"]+)\",\"from\":(\d+),\"to\":(\d+)""")

    const val FIRST_GATE = 41

    /** Fills the caches ahead of use, ignoring failures. */
    fun prepare() {
        for (planet in PLANETS) {
            // Each call is caught on its own, so one planet failing does not stop the rest;
            // failures are not cached and are retried on use.
            runCatching { rounds(planet) }
            runCatching { fixings(planet, FIRST_GATE) }
        }
    }
}
