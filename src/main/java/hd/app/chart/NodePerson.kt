/*
 * Wraps a named chart and reads node activations from it. `node` throws on a missing position, so
 * `axis` and `nodes` do too. `crossGates` skips missing Sun and Earth positions.
 */
package hd.app.chart

import hd.engine.Activation
import hd.engine.Chart
import hd.engine.Planet
import hd.engine.Side

/** Человек с именем и картой. */
class NodePerson(val name: String, val chart: Chart) {
    fun node(planet: Planet, side: Side): Activation =
        requireNotNull(chart.positionOf(planet, side)) { "нет узла $planet $side" }

    fun axis(side: Side) = NodeAxis(node(Planet.SOUTH_NODE, side).gate, node(Planet.NORTH_NODE, side).gate)

    fun nodes(side: Side) = listOf(node(Planet.NORTH_NODE, side), node(Planet.SOUTH_NODE, side))

    val crossGates: Set<Int> get() = listOf(Planet.SUN, Planet.EARTH)
        .flatMap { p -> Side.entries.mapNotNull { chart.positionOf(p, it)?.gate } }
        .toSet()
}
