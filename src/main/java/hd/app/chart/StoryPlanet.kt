/*
 * Wraps an activation with its reading and state; theme holds when linked, fixed or Moon.
 */
package hd.app.chart

import hd.engine.Activation
import hd.engine.LineState
import hd.engine.Planet

class StoryPlanet(
    val act: Activation,
    val reading: CycleReading,
    val fix: LineState,
    val linked: Boolean,
    val read: Boolean,
) {
    val theme get() = linked || fix.isFixed || act.planet == Planet.MOON
}
