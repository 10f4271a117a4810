/*
 * Holds two definitions and an optional time window, and asks PairTransitWeek for their transit
 * spans.
 */
package hd.app.chart

import hd.app.data.PairTransitSpan
import hd.app.data.PairTransitWeek
import hd.engine.Definition
import java.time.Instant

class PairCalendarSpans(
    private val first: Definition,
    private val second: Definition,
    private val from: Instant?,
    private val to: Instant?,
) {
    /**
     * Both from and to must be set before calling, since a null bound throws NullPointerException.
     */
    suspend operator fun invoke(): List<PairTransitSpan> = PairTransitWeek.spans(first, second, from!!, to!!)
}
