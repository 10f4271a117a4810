/*
 * Holds a span from one instant to another with its gate visits.
 */
package hd.app.data

import java.time.Instant

data class Round(val from: Instant, val to: Instant, val visits: List<GateVisit>, val partial: Boolean = false)
