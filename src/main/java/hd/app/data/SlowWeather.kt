package hd.app.data

import hd.engine.Center
import java.time.Instant

/**
 * Consecutive transit spans between [from] and [to], queried for runs in which a center is defined
 * or a bridge is present.
 */
class SlowWeather(
    val spans: List<TransitSpan>,
    /** The bounds of the table; a run reaching either has not closed yet. */
    val from: Instant,
    val to: Instant,
) {
    /** The run of spans around [at] in which [center] is defined, if any. */
    fun run(center: Center, at: Instant) =
        runWhere(at) { center in it.centers }

    /** The run of spans around [at] in which something is bridged, if any. */
    fun bridge(at: Instant) =
        runWhere(at) { it.bridged > 0 }

    private fun runWhere(at: Instant, hits: (TransitSpan) -> Boolean): Pair<Instant, Instant>? {
        // Spans are half-open, so an instant on a boundary belongs to the later span.
        val entry = spans.indexOfFirst { at >= it.start && at < it.end }
        // Null when at falls outside every span or its own span does not match.
        if (entry < 0 || !hits(spans[entry])) return null
        var start = entry
        // Extends over neighbouring matching spans in both directions; gaps between spans are not
        // checked.
        while (start > 0 && hits(spans[start - 1])) start--
        var i = entry
        while (i < spans.lastIndex && hits(spans[i + 1])) i++
        return spans[start].start to spans[i].end
    }

    /** Whether the run still runs off the ends of the table. */
    fun open(run: Pair<Instant, Instant>) =
        run.first <= from || run.second >= to

    /**
     * The runs in which [center] was defined that ended after [since] and no later than [until].
     */
    fun ended(center: Center, since: Instant, until: Instant) =
        endedWhere(since, until) { center in it.centers }

    /** The bridged runs that ended after [since] and no later than [until] — see [bridge]. */
    fun bridgeEnded(since: Instant, until: Instant) =
        endedWhere(since, until) { it.bridged > 0 }

    private fun endedWhere(
        since: Instant,
        until: Instant,
        hits: (TransitSpan) -> Boolean,
    ): List<Pair<Instant, Instant>> {
        val found = mutableListOf<Pair<Instant, Instant>>()
        var start: Instant? = null
        for (span in spans) when {
            hits(span) -> if (start == null) start = span.start
            start == null -> Unit
            // A run ends at the start of the first span that no longer matches. It is kept only if
            // that end lies in (since, until], otherwise dropped. A run still matching at the last
            // span is never reported.
            span.start > since && span.start <= until -> { found += start to span.start; start = null }
            else -> start = null
        }
        return found
    }
}
