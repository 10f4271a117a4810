/*
 * Gate of one side, with its centre, the centre's definition, state, axis, and partner gates,
 * including those present in the chart.
 */
package hd.app.data

import hd.engine.Center
import hd.engine.GateState
import hd.engine.Position
import hd.engine.Side

class LinkGate(
    val side: Side,
    val position: Position,
    val center: Center,
    val centerDefined: Boolean,
    val state: GateState,
    val axis: String,
    val partners: List<Int>,
    /** партнёры, которые есть в карте */
    val partnersInChart: List<Int>,
) {
    /**
     * Computed from position on every read, so it cannot drift from it.
     */
    val gate: Int get() = position.gate
}
