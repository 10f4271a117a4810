package hd.app.data

import hd.engine.Chart
import hd.engine.Planet
import hd.engine.Side
import hd.engine.Wheel

/** What a symbol reads as on a side: the North Node on Design is read as
 *  Personality, the South Node on Personality as Design. */
fun readingSide(planet: Planet, side: Side): Side = when {
    planet == Planet.NORTH_NODE && side == Side.DESIGN -> Side.PERSONALITY
    planet == Planet.SOUTH_NODE && side == Side.PERSONALITY -> Side.DESIGN
    else -> side
}

private const val STEP_MINUTES = 0.05
private const val SUN_DEGREES_PER_MINUTE = 0.000684477313957697

/** Steps outward from the [side] Sun, ahead before behind, up to [window]
 *  minutes of Sun motion, until its position falls in another base. Returns
 *  the signed minutes rounded up and that base, or null if the base never
 *  changes within the window. */
fun sunBaseShift(chart: Chart, side: Side, window: Double = 2.0): SunBaseShift? {
    val sun = chart.activations.first { it.planet == Planet.SUN && it.side == side }
    // If the Sun itself has no base, there is nothing to shift away from.
    val sign = Wheel.positionOf(sun.position.longitude, true).base ?: return null
    var offset = STEP_MINUTES
    // Adding 0.05 repeatedly accumulates float error, so this tolerance keeps the final step at
    // the window edge.
    while (offset <= window + 1e-9) {
        // Ahead is probed before behind, so if both directions change base at the same offset, the
        // positive shift wins.
        for (shift in listOf(1, -1)) {
            // The offset in minutes becomes degrees of Sun motion. For example, 1 minute ahead
            // moves the Sun about 0.000684° forward.
            val probe = shift * offset * SUN_DEGREES_PER_MINUTE + sun.position.longitude
            // A probe with no base is skipped, not counted as a change.
            val base = Wheel.positionOf(probe, true).base ?: continue
            if (base == sign) continue
            // The epsilon stops float drift from rounding up a whole minute. For example, an
            // offset of 1.0000000000000002 gives 1, not 2.
            val whole = Math.ceil(offset - 1e-9).toInt()
            return SunBaseShift(shift * whole, base)
        }
        offset += STEP_MINUTES
    }
    return null
}
