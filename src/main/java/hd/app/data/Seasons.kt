package hd.app.data

import hd.engine.Activation
import hd.engine.Authority
import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.Definition
import hd.engine.Derived
import hd.engine.GATE_CENTER
import hd.engine.HdType
import hd.engine.Julian
import hd.engine.Planet
import hd.engine.Position
import hd.engine.Side
import hd.engine.WHEEL
import java.time.Instant
import java.time.ZoneId

/**
 * The environments of the year: the Sun-Earth weeks of the wheel, the open
 * patterns they form against the natal design, and the dated seasons of
 * those patterns together with their mirror season.
 */
object Seasons {

    /** A Sun-Earth week: [sun] and [earth] are the gates opposite each other
     *  on the wheel. They are the same for every being. */
    class Week(
        val index: Int,
        val sun: Int,
        val earth: Int,
        /** Centers that are defined only when this week's Sun and Earth are
         *  mixed in: absent from the natal chart, present in this week. */
        val centers: Set<Center>,
        /** The defined channels this week that the natal chart lacks, with
         *  the bodies that complete them. */
        val channels: List<Pair<ChannelDef, Set<Planet>>>,
        /** The being's type and authority in this week, derived from the
         *  natal activations plus this week's sky. */
        val type: HdType,
        val authority: Authority,
    )

    /**
     * An open pattern: the arc of Sun-Earth weeks in which centers that are open
     * in the natal chart become defined. Arcs that overlap form a single pattern.
     */
    class Pattern(
        val main: Center,
        /** The other centers of the pattern. */
        val with: List<Center>,
        val first: Int,
        val span: Int,
        /** The indices of the weeks in the arc that define one of the pattern's centers. */
        val active: List<Int>,
        /** Sun or Earth — which body's energy is the source (count majority). */
        val body: Planet,
        /** The active weeks whose type differs from the natal type. */
        val changes: List<Int>,
    ) {
        /** Shown when at least [MIN_ACTIVE] weeks are active or some week changes the type. */
        val shown get() = active.size >= MIN_ACTIVE || changes.isNotEmpty()
    }

    /** A week fixed to dates. */
    class DatedWeek(val week: Week, val start: Instant, val end: Instant)

    class Season(
        val pattern: Pattern,
        val start: Instant,
        val end: Instant,
        val weeks: List<DatedWeek>,
        /** The mirror season: the shown pattern half the wheel away with the
         *  same span, dated after this season. Null when there is none or it
         *  cannot be dated. */
        val mirror: Pair<Instant, Instant>?,
    )

    /** Twelve months from the first day of the current month. */
    class Year(
        val from: Instant,
        val to: Instant,
        val weeks: List<YearWeek>,
        /** The dated seasons of the shown patterns. */
        val seasons: List<Season>,
    )

    class YearWeek(
        val week: Week,
        val start: Instant,
        val end: Instant,
        /** The shown pattern whose arc holds this week (first match), or null. */
        val season: Pattern?,
    )

    /** Why no season is shown: few open centers, or open centers that form no pattern. */
    fun noneReason(natal: Chart): String {
        val n = Center.entries.count { !natal.definition.isDefined(it) }
        /**
         * With at most two open centers the reason is "few"; otherwise it is "scattered".
         */
        return if (n <= 2) "few" else "scattered"
    }

    /**
     * All 64 Sun-Earth weeks of the wheel, each compared with the natal chart.
     */
    fun weeks(natal: Chart): List<Week> {
        val natalCenters = natal.definition.definedCenters
        val natalChannels = natal.definition.definedChannels
        return (0 until 64).map { index ->
            val sun = WHEEL[index]
            // Earth sits 32 wheel positions from the Sun, opposite on the 64-gate wheel.
            val earth = WHEEL[(index + 32) % 64]
            // The natal activations plus this week's Sun and Earth.
            val week = Definition(
                natal.activations + sky(Planet.SUN, sun) + sky(Planet.EARTH, earth),
            )
            Week(
                index, sun, earth,
                centers = week.definedCenters - natalCenters,
                channels = week.definedChannels.filter { it !in natalChannels }
                    .map { ch ->
                        val sources = setOfNotNull(
                            Planet.SUN.takeIf { sun == ch.a || sun == ch.b },
                            Planet.EARTH.takeIf { earth == ch.a || earth == ch.b },
                        )
                        ch to sources
                    },
                // This being's type and authority in this week — it changes from week to week.
                type = Derived.type(week),
                authority = Derived.authority(week),
            )
        }
    }

    /**
     * This overload recomputes the weeks from the natal chart.
     */
    fun patterns(natal: Chart): List<Pattern> = patterns(natal, weeks(natal))

    /**
     * Open patterns on the circle: for each center, the weeks that define it are split
     * into arcs wherever the step between weeks exceeds [MAX_GAP]; arcs that overlap form
     * a single pattern. The search is on the circle and wraps past 64.
     */
    private fun patterns(natal: Chart, weeks: List<Week>): List<Pattern> {
        // First, create separate arcs for each center.
        val arcs = mutableListOf<Pair<Center, List<Int>>>()
        for (c in Center.entries) {
            val active = weeks.filter { c in it.centers }.map { it.index }
            if (active.size < 2 || active.size == 64) continue // too few weeks / defined every week
            // Cut at the largest circular gap — there is one because the center is not defined every week.
            val cut = active.indices.maxBy {
                (active[it] - active[(it - 1 + active.size) % active.size] + 64) % 64
            }
            // Rotate so the scan begins just after the largest circular gap. For example, active
            // [0,1,2,60,62] has its largest gap (58) before 60, so ordered is [60,62,0,1,2].
            val ordered = active.drop(cut) + active.take(cut)
            var run = mutableListOf(ordered.first())
            for (index in ordered.drop(1)) {
                // The step is measured around the circle, so 62 to 0 is a step of 2 and keeps both
                // weeks in one run.
                val step = (index - run.last() + 64) % 64
                if (step <= MAX_GAP) {
                    run.add(index)
                } else {
                    // A run of a single week never becomes an arc.
                    if (run.size >= 2) arcs.add(c to run)
                    run = mutableListOf(index)
                }
            }
            if (run.size >= 2) arcs.add(c to run)
        }
        // Stitch arcs with shared weeks into a single pattern.
        val merged = arcs.map { (c, a) -> mutableListOf(c to a) to arcOf(a).toMutableSet() }.toMutableList()
        var progressed = true
        while (progressed) {
            progressed = false
            outer@ for (i in merged.indices) for (j in i + 1 until merged.size)
                if (merged[i].second.intersect(merged[j].second).isNotEmpty()) {
                    merged[i].first.addAll(merged[j].first); merged[i].second.addAll(merged[j].second)
                    // After a merge the indices shift, so the scan restarts. It stops only when no
                    // two sets share a week.
                    merged.removeAt(j); progressed = true; break@outer
                }
        }
        return merged.map { (parts, weekSet) ->
            val first = if (weekSet.size == 64) 0 else weekSet.first { (it + 64 - 1) % 64 !in weekSet }
            val span = weekSet.size
            val cs = parts.map { it.first }.toSet()
            // The main center is the one whose arcs hold the most active weeks. On a tie, maxBy
            // keeps the first group, which follows the Center.entries order.
            val main = parts.groupBy { it.first }.maxBy { e -> e.value.sumOf { it.second.size } }.key
            val weekline = (0 until span).map { (it + first) % 64 }
            // Count the active weeks in which the Sun or the Earth completes a channel
            // touching one of the pattern's centers.
            val activeWeeks = weekline.filter { index -> weeks[index].centers.any { it in cs } }
            var sunWeeks = 0
            var earthWeeks = 0
            for (index in activeWeeks) {
                val weekBodies = weeks[index].channels.filter { (channel, _) ->
                    GATE_CENTER[channel.a - 1] in cs || GATE_CENTER[channel.b - 1] in cs
                }.flatMap { it.second }.toSet()
                if (Planet.SUN in weekBodies) sunWeeks++
                if (Planet.EARTH in weekBodies) earthWeeks++
            }
            Pattern(
                main = main,
                with = cs.filter { it != main }.sortedBy { it.ordinal },
                first = first, span = span,
                active = activeWeeks,
                // The body that completes more of the active weeks; ties go to the Sun.
                body = if (sunWeeks >= earthWeeks) Planet.SUN else Planet.EARTH,
                // The active weeks whose type differs from the natal type.
                changes = activeWeeks.filter { weeks[it].type != natal.type },
            )
        }.sortedBy { it.first }
    }

    private fun arcOf(active: List<Int>): Set<Int> {
        val start = active.first()
        // The span runs from the first to the last index across the wrap. For example, [62,0,1]
        // gives span 3 and the set {62,63,0,1}. This relies on [active] being in circular order.
        val span = (active.last() - start + 64) % 64
        return (0..span).map { (start + it) % 64 }.toSet()
    }

    /**
     * Seasons: shown patterns dated from the Sun's gate visits, either current or
     * starting within the next 365 days.
     */
    fun of(natal: Chart, at: Instant): List<Season> {
        val weeks = weeks(natal)
        val shown = patterns(natal, weeks).filter { it.shown }
        if (shown.isEmpty()) return emptyList()
        return dated(weeks, shown, visits(at), at)
    }

    /** A forward year view: twelve months from the first day of the current
     *  month in [zone], with every Sun gate visit that overlaps them and the
     *  pattern it belongs to, plus the dated seasons. */
    fun year(natal: Chart, at: Instant, zone: ZoneId): Year {
        val weeks = weeks(natal)
        val shown = patterns(natal, weeks).filter { it.shown }
        val visits = visits(at)
        // The first of the month in [zone]. The bounds are local midnights, so month lengths and
        // offset changes follow the zone.
        val date = at.atZone(zone).toLocalDate().withDayOfMonth(1)
        val from = date.atStartOfDay(zone).toInstant()
        val to = date.plusMonths(12).atStartOfDay(zone).toInstant()
        // Visits that overlap the twelve months are kept whole, so the first and last may reach
        // outside [from, to).
        val year = visits.filter { it.third > from && it.second < to }.map { (gate, s, e) ->
            val w = WHEEL.indexOf(gate)
            YearWeek(weeks[w], s, e, shown.firstOrNull { p -> yearInArc(p, w) })
        }
        // Without shown patterns the weeks are still listed, only the seasons are empty.
        val seasons = if (shown.isEmpty()) emptyList() else dated(weeks, shown, visits, at)
        return Year(from, to, year, seasons)
    }

    /**
     * The week lies in the arc when its circular distance from [first] is less than [span]. For
     * example, with first=60 and span=6, week 1 gives 5 and is inside.
     */
    private fun yearInArc(p: Pattern, w: Int) = (w - p.first + 64) % 64 < p.span

    /** Largest step between weeks that still keeps them in one arc. */
    private const val MAX_GAP = 3

    /** Active weeks a pattern needs to be shown without a type change. */
    const val MIN_ACTIVE = 3

    /**
     * The Sun's gate visits from 130 days before [at] to 560 days after it,
     * as (gate, start, end).
     */
    private fun visits(at: Instant): List<Triple<Int, Instant, Instant>> {
        // Looking back 130 days lets a season already under way at [at] be dated from its first
        // visit.
        var from = at.minusSeconds(130 * 86_400L)
        val to = at.plusSeconds(560 * 86_400L)
        val out = mutableListOf<Triple<Int, Instant, Instant>>()
        // The first visit is given the start [from], not the Sun's actual ingress, so its start is
        // truncated. Because datedNext needs a start strictly after the origin, this visit can
        // never open a season.
        val sun = Engine.chart(from).activations.first {
            it.planet == Planet.SUN && it.side == Side.PERSONALITY
        }
        var gate = sun.gate
        // Each ingress closes the visit in progress and opens the next one. Only visits closed by
        // an ingress are listed, so the list ends at the last ingress before [to].
        val ingresses = Engine.ingresses(Julian.of(from), Julian.of(to), listOf(Planet.SUN))
            .sortedBy { it.jd }
        for (ingress in ingresses) {
            val next = Julian.toInstant(ingress.jd)
            out.add(Triple(gate, from, next)); gate = ingress.toGate; from = next
        }
        return out
    }

    /**
     * Dates the shown patterns: consecutive pattern weeks correspond to the neighbor
     * gates WHEEL[first], WHEEL[first+1], … When the Sun visits these gates in that
     * exact order, that is a season. The same order can occur several times in the visits.
     */
    private fun dated(
        all: List<Week>, shown: List<Pattern>,
        visits: List<Triple<Int, Instant, Instant>>,
        at: Instant,
    ): List<Season> {
        val origin = visits.first().second
        val yearEnd = at.plusSeconds(365 * 86_400L)
        return shown.mapNotNull { pattern ->
            // The next season of this pattern after the origin = current if we are inside; if it is finished, move on.
            var season = datedNext(visits, origin, all, pattern, origin) ?: return@mapNotNull null
            // A season that ended at or before [at] is replaced by the next one starting at or
            // after its end.
            if (season.end <= at) season =
                datedNext(visits, origin, all, pattern, season.end) ?: return@mapNotNull null
            // A season in progress is kept, but one starting more than 365 days after [at] is
            // dropped.
            if (season.start > yearEnd) return@mapNotNull null
            // The mirror: the shown pattern half the wheel away with the same span,
            // dated after this season ends.
            val mirrorPattern = shown.firstOrNull {
                // A pattern 32 weeks away starts at the gate opposite this pattern's first gate.
                it.first == (pattern.first + 32) % 64 && it.span == pattern.span
            }
            val mirror = mirrorPattern?.let {
                datedNext(visits, origin, all, it, season.end)
            }?.let { it.start to it.end }
            Season(pattern, season.start, season.end, season.weeks, mirror)
        }.sortedBy { it.start }
    }

    /** The first run of this pattern's weeks whose first visit starts after [after]
     *  and not before [notBefore]. */
    private fun datedNext(
        visits: List<Triple<Int, Instant, Instant>>,
        after: Instant,
        all: List<Week>, pattern: Pattern, notBefore: Instant,
    ): Season? {
        val firstGate = WHEEL[pattern.first]
        // The season must open on the gate of the pattern's first week.
        val start = visits.indexOfFirst { it.first == firstGate && it.second > after && it.second >= notBefore }
        // There must be enough visits left to cover the whole span.
        if (start < 0 || start + pattern.span > visits.size) return null
        val spread = visits.subList(start, start + pattern.span)
        val weeks = spread.mapIndexedNotNull { step, (gate, s, e) ->
            val week = all[(pattern.first + step) % 64]
            // Visit n must be the gate of week first+n. Any mismatch drops the week, and then the
            // run is rejected below.
            if (week.sun == gate) DatedWeek(week, s, e) else null
        }
        if (weeks.size != pattern.span) return null // a visit out of order — no season
        // The mirror is left null here and is filled in by dated.
        return Season(pattern, spread.first().second, spread.last().third, weeks, null)
    }

    private fun sky(planet: Planet, gate: Int) =
        Activation(planet, Side.PERSONALITY, Position(gate, 1, 1, 1, null, 0.0))

    /**
     * first throws NoSuchElementException when no channel has this key.
     */
    fun channel(key: String) = CHANNELS.first { it.key == key }
}
