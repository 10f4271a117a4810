package hd.app.data

import hd.engine.Planet
import hd.engine.Side

/** One planet's activation: its side, gate, line and mark. */
data class PlanetRow(
    val planet: Planet,
    val side: Side,
    val gate: Int,
    val line: Int,
    val mark: Mark,
)
