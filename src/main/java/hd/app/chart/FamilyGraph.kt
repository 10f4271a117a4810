/*
 * Narrows a ChartView to one family of gates. It builds the family's center set once. The gate,
 * center and channel checks then use that set and the family. Labels, colours, visibility,
 * viewport and shifts still come from the wrapped chart.
 */
package hd.app.chart

import hd.app.bodygraph.GraphData
import hd.app.data.ChartView
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.GATE_CENTER
import hd.engine.Side

/** Family view as a [GraphData]: the family's gates, channels and centers
 *  drawn in full, everything else faded, and no center shown as defined. */
internal class FamilyGraph(
    private val chart: ChartView,
    private val family: Set<Int>,
) : GraphData {
    /**
     * Each family gate maps to its center, indexed from zero as gate minus one; several gates in
     * one center collapse to one entry.
     */
    private val centers = family.map { GATE_CENTER[it - 1] }.toSet()
    /**
     * Only entries for family gates are kept, so gates outside the family drop out of gateSides.
     */
    override val gateSides = chart.gateSides.filterKeys { it in family }
    override fun faded(gate: Int) = gate !in family
    override fun faded(center: Center) = center !in centers
    /**
     * Fading is decided per channel end, so a channel with one family gate is half faded.
     */
    override fun faded(channel: ChannelDef, end: Int) = end !in family
    override fun centerLabel(center: Center) = chart.centerLabel(center)
    override fun centerLabelAccent(center: Center) = chart.centerLabelAccent(center)
    override val definedCenters get() = emptySet<Center>()
    override fun color(side: Side) = chart.color(side)
    override val channelWidth get() = chart.channelWidth
    override val gateLabels get() = chart.gateLabels
    override val inverse get() = chart.inverse
    override val viewport get() = chart.viewport
    override fun hidden(gate: Int) = chart.hidden(gate)
    override fun hidden(center: Center) = chart.hidden(center)
    override fun hidden(channel: ChannelDef) = chart.hidden(channel)
    override fun shift(center: Center) = chart.shift(center)
}
