/*
 * Bundles one body cell's reading: its position, regime and place bonds, gate state, and center
 * with whether it is defined.
 */
package hd.app.data

import hd.engine.Center
import hd.engine.GateState
import hd.engine.Position

class CellReading(
    val cell: BodyCell,
    val position: Position,
    val regime: Bond,
    val place: Bond,
    val gate: GateState,
    val center: Center,
    val centerDefined: Boolean,
) {
    // Клетка связана, если связан режим или место.
    val linked: Boolean get() = regime.linked || place.linked
}
