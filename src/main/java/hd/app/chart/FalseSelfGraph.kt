/*
 * Adapts a ChartView into GraphData for the false-self view. Each open center is labelled with its
 * rank, and the being and seeing centers are accented. Only gates in open centers are kept.
 * Colours, fading, visibility, viewport and shifts all come straight from the wrapped chart.
 */
package hd.app.chart

import hd.app.bodygraph.GraphData
import hd.app.data.ChartView
import hd.app.data.FalseSelf
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.GATE_CENTER
import hd.engine.Side

internal class FalseSelfGraph(
    private val chart: ChartView,
    f: FalseSelf,
) : GraphData {
    /** Each open center labelled with its rank. */
    private val ranks = f.open.associate { it.center to it.rank.toString() }
    /**
     * Both being and seeing may be null, and setOfNotNull drops them, so this set holds zero to
     * two centers.
     */
    private val keys = setOfNotNull(f.being?.center, f.seeing?.center)
    private val open = f.open.map { it.center }.toSet()

    // Only gates whose center is open are drawn.
    override val gateSides = chart.gateSides.filterKeys { GATE_CENTER[it - 1] in open }
    /**
     * Centers that are not open have no entry, so they get a null label.
     */
    override fun centerLabel(center: Center) = ranks[center]
    override fun centerLabelAccent(center: Center) = center in keys
    override fun color(side: Side) = chart.color(side)
    override fun faded(gate: Int) = chart.faded(gate)
    override fun faded(center: Center) = chart.faded(center)
    override fun faded(channel: ChannelDef, end: Int) = chart.faded(channel, end)
    override val channelWidth get() = chart.channelWidth
    /**
     * Gate labels stay off here whatever the wrapped chart sets.
     */
    override val gateLabels get() = false
    override val definedCenters get() = chart.definedCenters
    override val inverse get() = chart.inverse
    override val viewport get() = chart.viewport
    override fun hidden(gate: Int) = chart.hidden(gate)
    override fun hidden(center: Center) = chart.hidden(center)
    override fun hidden(channel: ChannelDef) = chart.hidden(channel)
    override fun shift(center: Center) = chart.shift(center)
}
