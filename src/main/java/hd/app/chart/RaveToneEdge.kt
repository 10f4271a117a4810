/*
 * Builds the ToneEdge for a chart's personality side.
 */
package hd.app.chart

import hd.app.data.ToneEdge
import hd.engine.Chart
import hd.engine.Side

fun raveToneEdge(chart: Chart): ToneEdge = ToneEdge.of(chart, Side.PERSONALITY)
