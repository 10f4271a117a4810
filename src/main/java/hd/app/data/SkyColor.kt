package hd.app.data

import hd.engine.Position
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Color windows of the sun: the spans in which its gate, line and color stay the same, found to
 * the second by stepping outward and bisecting the crossing.
 */
internal object SkyColor {
    /**
     * Two instants count as the same window only when gate, line and color all match.
     */
    private data class Key(val gate: Int, val line: Int, val color: Int)
    private fun key(at: Instant) = Engine.sun(at).let { Key(it.gate, it.line, it.color) }

    /** The window around [at] in which the color — gate, line, and tone — does not change. */
    fun window(at: Instant): SkyWindow {
        val key = key(at)
        return SkyWindow(
            key.gate, key.line, key.color,
            edge(at, -1) { key(it) == key },
            edge(at, +1) { key(it) == key },
        )
    }

    /** The window right after [w] — a second past its end. */
    fun next(w: SkyWindow) = window(w.to.plusSeconds(1))

    /** Every color window of a zone-day. */
    fun day(day: LocalDate, zone: ZoneId): List<SkyWindow> {
        val end = day.plusDays(1).atStartOfDay(zone).toInstant()
        val out = mutableListOf(window(day.atStartOfDay(zone).toInstant()))
        // The last window may run past midnight; the loop stops once one reaches or passes the
        // day's end.
        while (out.last().to.isBefore(end)) out += next(out.last())
        return out
    }

    /**
     * The next window from [from] whose color is [color], checking at most six windows; if none
     * matches, the window after the sixth is returned.
     */
    fun nextOf(color: Int, from: SkyWindow): SkyWindow {
        var w = from
        // Checks from and the five windows after it; the seventh is returned unchecked.
        repeat(6) {
            if (w.color == color) return w
            w = next(w)
        }
        return w
    }

    /** When the sun's current line ends, to the second. */
    fun lineEnds(at: Instant): Instant {
        val here = Engine.sun(at)
        // Color is ignored here, so a color change inside the line does not end it.
        return edge(at, +1, Duration.ofHours(2)) {
            Engine.sun(it).let { p: Position -> p.gate == here.gate && p.line == here.line }
        }
    }

    /** When the sun's current gate ends, to the second. */
    fun gateEnds(at: Instant): Instant {
        val here = Engine.sun(at).gate
        return edge(at, +1, Duration.ofHours(12)) { Engine.sun(it).gate == here }
    }

    /**
     * Steps by [step] in the direction of [sign] until [same] fails, then bisects the crossing
     * until it is no wider than a second; returns the last instant for which [same] held.
     */
    private fun edge(
        at: Instant,
        sign: Int,
        step: Duration = Duration.ofMinutes(20),
        same: (Instant) -> Boolean,
    ): Instant {
        var out = at
        while (true) {
            val probe = if (sign > 0) out.plus(step) else out.minus(step)
            if (!same(probe)) break
            out = probe
        }
        // The step that first failed; the crossing lies between out, where same holds, and beyond,
        // where it fails.
        var beyond = if (sign > 0) out.plus(step) else out.minus(step)
        // Halving keeps that rule until the gap is at most a second; a 20-minute step needs 11
        // halvings (1200 s down to about 0.6 s).
        while (Duration.between(minOf(out, beyond), maxOf(out, beyond)) > Duration.ofSeconds(1)) {
            val mid = minOf(out, beyond).plus(
                Duration.between(minOf(out, beyond), maxOf(out, beyond)).dividedBy(2)
            )
            // Only the side that keeps the rule moves, so the result is always an instant where
            // same held.
            if (same(mid)) out = mid else beyond = mid
        }
        return out
    }
}
