package hd.app.chart

import hd.engine.Chart
import hd.engine.Side
import hd.engine.Wheel
import kotlin.math.max
import kotlin.math.min

/** Дорога узла: ось между южными и северными воротами узла дизайна/личности. */
class NodeRoad(val side: Side, val south: Int, val north: Int, val line: Int) {

    /**
     * The smaller gate comes first, so the axis does not depend on which gate is south. For
     * example, south 59 and north 55 give "55-59".
     */
    val axis: String = "${min(south, north)}-${max(south, north)}"

    val subject: String = "axis.$axis"

    val gates: List<Int> get() = listOf(south, north)

    /** Ось совпадает с одним из каналов. */
    val channelAxis: Boolean = axis in CHANNEL_AXES

    /** Ключ полного текста: для оси канала — from=axis, иначе от южных ворот. */
    val fromKey: String = "$subject from=${if (channelAxis) "axis" else south.toString()} view=full"

    companion object {
        fun of(chart: Chart, side: Side): NodeRoad {
            // The node's own gate becomes north. South is the opposite gate on the wheel.
            val node = if (side == Side.DESIGN) chart.nodeDesign else chart.nodePersonality
            return NodeRoad(
                side = side,
                south = Wheel.oppositeGate(node.gate),
                north = node.gate,
                line = node.line,
            )
        }
    }
}
