package hd.app.data

import hd.engine.Chart
import hd.engine.Cycle
import hd.engine.CycleKind
import hd.engine.Julian
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/** Life cycles of a natal chart: lunar and solar returns, the planetary returns
 *  and the Uranus opposition. Results are cached per chart and kind. */
object LifeCycles {
    const val LUNAR_LEAD_DAYS = 7.0

    /** Approximate Uranus orbit; the fallback end of a long cycle's window. */
    private const val URANUS_DAYS = 30_687.0
    private const val YEAR = 365.2425
    /** Span of a lifetime searched for the rare cycles. */
    private const val LIFE_YEARS = 100

    /**
     * A getter, so the flag is read on each access.
     */
    val KINDS: List<CycleKind> get() =
        listOfNotNull(
            CycleKind.LUNAR_RETURN,
            CycleKind.SOLAR_RETURN,
            // Jupiter is only listed when its feature flag is on.
            CycleKind.JUPITER_RETURN.takeIf { Features.jupiter },
            CycleKind.SATURN_RETURN,
            CycleKind.URANUS_OPPOSITION,
            CycleKind.CHIRON_RETURN
        )

    fun label(kind: CycleKind): String =
        when (kind) {
            CycleKind.LUNAR_RETURN -> "Лунный цикл"
            CycleKind.SOLAR_RETURN -> "Солнечное возвращение"
            CycleKind.JUPITER_RETURN -> "Возврат Юпитера"
            CycleKind.SATURN_RETURN -> "Возврат Сатурна"
            CycleKind.URANUS_OPPOSITION -> "Оппозиция Урана"
            CycleKind.CHIRON_RETURN -> "Возврат Хирона"
        }

    fun short(kind: CycleKind): String =
        when (kind) {
            CycleKind.LUNAR_RETURN -> "Лунар"
            CycleKind.SOLAR_RETURN -> "Солар"
            CycleKind.JUPITER_RETURN -> "Юпитер"
            CycleKind.SATURN_RETURN -> "Сатурн"
            CycleKind.URANUS_OPPOSITION -> "Уран"
            CycleKind.CHIRON_RETURN -> "Хирон"
        }

    /** Whether the cycle is shown with the age at which it happens; lunar returns are not. */
    fun showsAge(kind: CycleKind): Boolean = kind != CycleKind.LUNAR_RETURN

    /** The cycles that keep recurring, so the current one is shown rather than a lifetime list. */
    fun endless(kind: CycleKind): Boolean =
        kind == CycleKind.LUNAR_RETURN || kind == CycleKind.SOLAR_RETURN

    /** How many arrivals of this kind are kept. */
    private fun count(kind: CycleKind): Int =
        when (kind) {
            CycleKind.JUPITER_RETURN -> 8
            CycleKind.SATURN_RETURN -> 3
            else -> 1
        }

    /** Arrivals of the kind within a lifetime after birth, one per crossing,
     *  limited to [count]. */
    fun rare(natal: Chart, kind: CycleKind): List<Cycle> = cached(rareCache, natal, kind) {
        val birth = natal.birthJd ?: return@cached emptyList()

        // The search starts half an orbit after birth so the natal position itself is not a
        // return; with approximateDays 4000 it begins 2000 days after birth.
        val all = Engine.cycles(natal, kind, birth + kind.approximateDays / 2, birth + YEAR * LIFE_YEARS)
        val kept = buildList<Cycle> {
            for (c in all) {
                // hits within a quarter orbit of the previous one belong to the same crossing
                if (isNotEmpty() && c.jd - last().jd <= kind.approximateDays / 4) continue
                add(c)
            }
        }
        kept.take(count(kind))
    }

    /** The current cycle of the kind: this year's solar return, otherwise the
     *  latest one up to now, else the next one. Cached per day. */
    fun initial(natal: Chart, kind: CycleKind, now: Instant): Cycle? {
        // Whole UTC days since the epoch, so the cache turns over at UTC midnight; 172800 seconds
        // is day 2.
        val day = now.epochSecond / 86_400
        return cached(initialCache, natal, kind, day) {
            // Wrapped in a list because ConcurrentHashMap holds no nulls; "no cycle" is cached as
            // an empty list.
            listOfNotNull(computeInitial(natal, kind, now))
        }.firstOrNull()
    }

    private fun computeInitial(natal: Chart, kind: CycleKind, now: Instant): Cycle? {
        val nowJd = Julian.of(now)
        return when (kind) {
            CycleKind.SOLAR_RETURN -> {
                val year = now.atZone(ZoneId.systemDefault()).year
                val anchor = LocalDate.of(year, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant()
                val anchorJd = Julian.of(anchor)
                // The window runs two days past a year from local 1 January, so a return late in
                // the year is still found.
                Engine.cycles(natal, kind, anchorJd, anchorJd + YEAR + 2).firstOrNull()
            }
            else -> {
                // Looking back 1.5 orbits makes sure at least one past arrival falls in the
                // window.
                val current = Engine.cycles(
                    natal, kind,
                    nowJd - kind.approximateDays * 1.5,
                    nowJd,
                ).lastOrNull()
                // Before the first arrival there is nothing behind now, so the next one is used.
                current ?: step(natal, kind, nowJd, 1)
            }
        }
    }

    /** The next (dir > 0) or previous cycle of the kind from a jd; null if it
     *  does not fall after birth. */
    fun step(natal: Chart, kind: CycleKind, fromJd: Double, dir: Int): Cycle? {
        // Skipping 0.3 orbit keeps the cycle at fromJd from being found again. The 1.5 orbit reach
        // always spans a full orbit; with approximateDays 100 the search covers 30 to 150 days
        // ahead.
        val fine = kind.approximateDays * 0.3
        val coarse = kind.approximateDays * 1.5
        val target = if (dir > 0) {
            Engine.cycles(natal, kind, fromJd + fine, fromJd + coarse).firstOrNull()
        } else {
            Engine.cycles(natal, kind, fromJd - coarse, fromJd - fine).lastOrNull()
        }
        val birthJd = natal.birthJd
        // Negated rather than written as <=, so a NaN date is rejected too; only a cycle more than
        // a day after birth is returned.
        return if (target != null && birthJd != null && !(target.jd > birthJd + 1.0)) null else target
    }

    /** The latest cycle of the kind at a jd, after birth; else the first one
     *  after birth. */
    fun at(natal: Chart, kind: CycleKind, jd: Double): Cycle? {
        // a lunar return up to a week ahead already counts
        val look = if (kind == CycleKind.LUNAR_RETURN) LUNAR_LEAD_DAYS else 0.0
        val birth = natal.birthJd
        return Engine.cycles(natal, kind, jd - kind.approximateDays * 1.5, jd + look)
            .lastOrNull { birth == null || it.jd > birth + 1 }
            ?: birth?.let { step(natal, kind, it, 1) }
    }

    /** The event that closes a long cycle's window, or null if there is none. */
    fun until(natal: Chart, cycle: Cycle): Until? {
        val birth = natal.birthJd
        val uranus = birth?.let {
            // Fallback end counted from birth; null when the chart has no birth date.
            Until(it + URANUS_DAYS, "до возврата Урана", approximate = true)
        }
        return when (cycle.kind) {
            CycleKind.JUPITER_RETURN -> {
                untilFirst(natal, cycle, CycleKind.JUPITER_RETURN, "до следующего возврата Юпитера")
                    ?: Until(cycle.jd + CycleKind.JUPITER_RETURN.approximateDays, "до следующего возврата Юпитера", approximate = true)
            }

            CycleKind.SATURN_RETURN -> {
                // A failing search leaves no kept returns instead of propagating.
                val returns = runCatching { rare(natal, CycleKind.SATURN_RETURN) }.getOrElse { emptyList() }
                // Matched within a day; -1 when the return is not among the kept ones.
                val index = returns.indexOfFirst { abs(it.jd - cycle.jd) < 1.0 }
                // the first (or an unlisted) return ends at the Uranus opposition
                if (index <= 0) {
                    untilFirst(natal, cycle, CycleKind.URANUS_OPPOSITION, "до оппозиции Урана") ?: uranus
                } else {
                    uranus?.takeIf { it.jd > cycle.jd } // only while the Uranus return is still ahead
                }
            }

            CycleKind.URANUS_OPPOSITION -> untilFirst(
                natal, cycle, CycleKind.CHIRON_RETURN, "до возврата Хирона",
            ) ?: uranus

            CycleKind.CHIRON_RETURN -> uranus

            else -> null
        }
    }

    /** The first rare cycle of another kind after the given one. */
    private fun untilFirst(chart: Chart, cycle: Cycle, kind: CycleKind, sub: String): Until? {
        val next = runCatching { rare(chart, kind) }.getOrElse { emptyList() }
            .firstOrNull { it.jd > cycle.jd + 1 }
        // Computed dates are exact, unlike the fallbacks.
        return next?.let { Until(it.jd, sub, false) }
    }

    /** Exact dates of the kind from the cycle up to a quarter orbit after it;
     *  more than one when the planet turns back over the same point. */
    fun touches(natal: Chart, cycle: Cycle): List<Double> =
        Engine.cycles(natal, cycle.kind, cycle.jd - 1.0, cycle.jd + cycle.kind.approximateDays / 4)
            .map { it.jd }

    /** Fills the caches for every kind. */
    fun prepare(natal: Chart, now: Instant) {
        // each kind is guarded so one failure does not stop the rest
        for (kind in KINDS) {
            runCatching { if (endless(kind)) initial(natal, kind, now) else rare(natal, kind) }
        }
    }

    /** Cache key: birth, kind and day. */
    private data class Key(val birthJd: Double, val kind: CycleKind, val day: Long)

    /**
     * Kept apart from the initial cache, since rare entries always use day 0. Entries are never
     * removed.
     */
    private val rareCache = ConcurrentHashMap<Key, List<Cycle>>()
    private val initialCache = ConcurrentHashMap<Key, List<Cycle>>()

    private fun cached(
        cache: ConcurrentHashMap<Key, List<Cycle>>,
        natal: Chart,
        kind: CycleKind,
        day: Long = 0,
        compute: () -> List<Cycle>,
    ): List<Cycle> {
        /**
         * A chart without a birth date is never cached and is recomputed on every call.
         */
        val birth = natal.birthJd ?: return compute()
        /**
         * Compute may run more than once under contention; the first stored list wins.
         */
        return cache.getOrPut(Key(birth, kind, day), compute)
    }

    /** The point that closes a cycle's window, with its label; approximate when
     *  it is estimated rather than computed. */
    data class Until(val jd: Double, val label: String, val approximate: Boolean)
}
