package hd.app.data

import java.time.Instant

/**
 * One visit to a gate: the gate, when it was entered, and the crossings recorded for it.
 */
data class GateVisit(val gate: Int, val entered: Instant, val moves: List<Crossing> = emptyList())
