package hd.app.data

import hd.engine.Side

/**
 * Линия ворот со сторонами, на которых она стоит.
 */
class SenseLine(
    val gate: Int,
    val line: Int,
    val sides: Set<Side>,
) {
    /** Движение, к которому относятся ворота линии. */
    val move: SenseMove get() = SenseMove.of(gate)
}
