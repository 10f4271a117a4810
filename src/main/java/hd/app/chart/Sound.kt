/*
 * Combines an activation, its cycle reading and its line state into a rank.
 */
package hd.app.chart

import hd.engine.Activation
import hd.engine.LineState

internal class Sound(val act: Activation, val r: CycleReading, val fix: LineState) {
    /**
     * EM or COMP gives 0 even when fixed. Otherwise fixed gives 1, REPEAT 2, DOM 3, else 4.
     */
    val weight = if (r.link == CycleLink.EM || r.link == CycleLink.COMP) 0
        else if (fix.isFixed) 1 else if (r.link == CycleLink.REPEAT) 2 else if (r.link == CycleLink.DOM) 3 else 4
    val heavy get() = weight == 0 || fix.isFixed
}
