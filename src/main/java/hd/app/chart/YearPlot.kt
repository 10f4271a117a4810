package hd.app.chart

import hd.app.data.Seasons
import hd.engine.Center
import hd.engine.HdType
import java.time.Instant

/**
 * A year laid out for plotting: per-center rows of bars, type bands, month
 * labels and ticks, placed at fractions of the year.
 */
class YearPlot(
    val year: Seasons.Year,
    /** Per center, two lists of bars. */
    val rows: List<Triple<Center, List<YearBar>, List<YearBar>>>,
    /** Type bands. */
    val types: List<YearBar>,
    /** Month labels. */
    val months: List<Pair<String, Int>>,
    /** Tick positions. */
    val ticks: List<Double>,
    /** The types shown. */
    val shownTypes: List<HdType>,
    val hasEarth: Boolean,
    /** The current moment's position. */
    val now: Double,
) {
    /**
     * Whole seconds. For a 365-day year, total is 31,536,000, so 15,768,000 s after from gives
     * 0.5. If from equals to, total is zero.
     */
    private val total: Double = (year.to.epochSecond - year.from.epochSecond).toDouble()

    /** Fraction of the year at [t]. */
    fun at(t: Instant): Double = (t.epochSecond - year.from.epochSecond) / total

    /** The instant at fraction [f] of the year. */
    fun instant(f: Double): Instant = year.from.plusSeconds((f * total).toLong())
    /**
     * Months and ticks do not count, so a plot with only labels still reads as empty.
     */
    val empty: Boolean get() = rows.isEmpty() && types.isEmpty()
}
