/*
 * Holds what is needed to show one gate: the chart view, the gate number and an optional line.
 * Optional context and flags default to null or false.
 */
package hd.app.chart

import hd.app.data.ChartView
import hd.engine.Center
import hd.engine.Planet
import hd.engine.Side
import java.time.Instant

/**
 * Being a data class, two requests with equal fields are equal and can be copied with some fields
 * changed.
 */
data class GateRequest(
    val view: ChartView,
    val gate: Int,
    val line: Int?,
    val planet: Planet? = null,
    val side: Side? = null,
    val cycle: CycleContext? = null,
    val sky: Boolean = false,
    val cell: Boolean = false,
    val person: String? = null,
    val skyAt: Instant? = null,
    val link: Boolean = false,
    val story: Boolean = false,
    val nodes: Boolean = false,
    val sunEarth: Boolean = false,
    val center: Center? = null,
    val inPlanet: Boolean = false,
    val wheel: Boolean = false,
)
