package hd.app.chart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import hd.app.data.Seasons
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.Chart
import hd.engine.GATE_CENTER
import hd.engine.HdType
import hd.engine.Planet
import java.time.Instant
import java.time.ZoneId

private fun typeColor(t: HdType): Color = when (t) {
    HdType.MANIFESTOR -> Palette.typeManifestor
    HdType.GENERATOR -> Palette.typeGenerator
    HdType.MANIFESTING_GENERATOR -> Palette.typeMg
    HdType.PROJECTOR -> Palette.typeProjector
    HdType.REFLECTOR -> Palette.textMuted
}

private fun typeName(t: HdType): String = when (t) {
    HdType.MANIFESTOR -> "манифестор"
    HdType.GENERATOR -> "генератор"
    HdType.MANIFESTING_GENERATOR -> "манифестирующий генератор"
    HdType.PROJECTOR -> "проектор"
    HdType.REFLECTOR -> "рефлектор"
}

// Bars spanning a season of the center whose defined weeks were interrupted by undefined ones.
private fun seasonJoins(weeks: List<Seasons.YearWeek>, c: Center, at: (Instant) -> Double): List<YearBar> {
    val out = mutableListOf<YearBar>()
    var season: Seasons.Pattern? = null
    var start: Double? = null
    var end: Double? = null
    var own = false
    var off = false
    fun close() {
        val s = start
        val e = end
        if (s != null && e != null && own) out.add(YearBar(s, e, transitCenterColor(c), 0.45f, season))
    }
    for (w in weeks) {
        val r = w.season?.takeIf { c == it.main || c in it.with }
        // A change of season, including to or from none, ends the current bar and resets its
        // state.
        if (r != season) {
            close()
            season = r
            start = null
            end = null
            own = false
            off = false
        }
        r ?: continue
        if (c !in w.week.centers) {
            if (start != null) off = true
            continue
        }
        if (start == null) start = at(w.start).coerceIn(0.0, 1.0)
        // Only a defined week after an undefined gap in the same season marks the bar as worth
        // drawing, so unbroken runs add nothing.
        if (off) own = true
        end = at(w.end).coerceIn(0.0, 1.0)
        off = false
    }
    close()
    return out
}

private fun bars(
    weeks: List<Seasons.YearWeek>,
    at: (Instant) -> Double,
    look: (Seasons.YearWeek) -> Look?,
): List<YearBar> {
    val out = mutableListOf<YearBar>()
    var open: Look? = null
    for (w in weeks) {
        val l = look(w)
        // Weeks overlapping the year's edges are clipped to 0..1.
        val start = at(w.start).coerceIn(0.0, 1.0)
        val end = at(w.end).coerceIn(0.0, 1.0)
        // Consecutive weeks with an equal look merge by stretching the last bar's end, and a null
        // look ends the run.
        if (l != null && l == open) {
            out[out.lastIndex] = out.last().let { YearBar(it.a, end, it.color, it.alpha, it.season) }
        } else if (l != null) {
            out.add(YearBar(start, end, l.color, l.alpha, l.season))
        }
        open = l
    }
    return out
}

@Composable
fun yearPlot(chart: Chart, year: Seasons.Year, now: Instant, zone: ZoneId): YearPlot {
    val span = (year.to.epochSecond - year.from.epochSecond).toDouble()
    // Position of an instant within the year, as a fraction of its length.
    val at = remember(year, span) { { t: Instant -> (t.epochSecond - year.from.epochSecond) / span } }
    val centers = Center.entries.mapNotNull { c ->
        val b = bars(year.weeks, at, remember(c) {
            look@{ w: Seasons.YearWeek ->
                val r = w.season ?: return@look null
                if (c != r.main && c !in r.with || c !in w.week.centers) return@look null
                // Gates are numbered from 1, hence the offset into GATE_CENTER.
                val hit = w.week.channels.filter { (ch, _) -> GATE_CENTER[ch.a - 1] == c || GATE_CENTER[ch.b - 1] == c }
                val lit = hit.flatMap { it.second }
                // Full strength when the Sun lights a channel touching this center, dimmed
                // otherwise.
                Look(transitCenterColor(c), if (Planet.SUN in lit) 1f else 0.4f, r)
            }
        })
        // Centers with no bars are left out of the plot.
        b.ifEmpty { null }
            ?.let { Triple(c, b, seasonJoins(year.weeks, c, at)) }
    }
    val types = bars(year.weeks, at, remember(chart) {
        { w: Seasons.YearWeek ->
            w.week.type.takeUnless { it == chart.type }?.let { Look(typeColor(it), 1f, w.season) }
        }
    })
    val months = (0 until 12).map {
        val d = year.from.atZone(zone).toLocalDate().plusMonths(it.toLong())
        MONTHS[d.monthValue - 1] to d.lengthOfMonth()
    }
    val days = months.sumOf { it.second }.toDouble()
    return YearPlot(
        year,
        centers,
        types,
        months,
        months.runningFold(0) { a, m -> a + m.second }.drop(1).dropLast(1)
            .map { it / days },
        year.weeks.map { it.week.type }.filter { it != chart.type }
            .distinct().sortedBy { it.ordinal },
        centers.any { (_, b, _) -> b.any { it.alpha < 1f } },
        at(now),
    )
}
