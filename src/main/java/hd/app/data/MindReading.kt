/*
 * One mind-form cell's position, bonds, gate state and center.
 */
package hd.app.data

import hd.engine.Center
import hd.engine.GateState
import hd.engine.Position

/** Состояние одной ячейки формы ума. */
class MindReading(
    val cell: MindCell,
    val position: Position,
    val motivation: Bond,
    val view: Bond,
    val gate: GateState,
    val center: Center,
    val centerDefined: Boolean,
) {
    /**
     * MindForm's linked list, and so its row and column counts, filter on this.
     */
    val linked: Boolean get() = motivation.linked || view.linked
}
