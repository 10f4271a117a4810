/*
 * Zero-argument function that captures display flags, the render value, view, chart and title, and
 * forwards them all to chartsScreenAction18 when called.
 */
package hd.app.screens

import hd.app.data.ChartView
import hd.app.data.SavedChart

private class ChartsScreenAction18(
    private val showTitle: Boolean,
    private val showLegend: Boolean,
    private val showGrid: Boolean,
    private val render: Any?,
    private val view: ChartView,
    private val chart: SavedChart,
    private val title: String
) : Function0<Any?> {
    override fun invoke(): Any? = chartsScreenAction18(showTitle, showLegend, showGrid, render, view, chart, title)
}
