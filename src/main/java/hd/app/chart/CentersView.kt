package hd.app.chart

import hd.engine.Chart

/** What the centers section renders from. */
internal class CentersView(val chart: Chart, val roof: Int?, val node: Int?)
