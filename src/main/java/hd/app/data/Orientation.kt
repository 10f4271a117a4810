package hd.app.data

import hd.engine.Chart
import hd.engine.Planet
import hd.engine.Side
import hd.engine.Wheel

/**
 * Ориентация — базы Солнца и узлов на матрице баз ([BaseMatrix]).
 *
 *  - single: все три базы совпадают;
 *  - binary: две разные базы, связанные в матрице;
 *  - separated: две разные базы, не связанные в матрице;
 *  - focused: три разные базы; [focus] — та, что связана с обеими остальными,
 *    когда они между собой не связаны.
 */
class Orientation(
    val side: Side,
    /** База Солнца своей стороны. */
    val sun: Int,
    /** База узла своей стороны. */
    val main: Int,
    /** База того же узла другой стороны. */
    val link: Int,
) {
    val matrix: BaseMatrix = BaseMatrix.of(side)
    val bases: Set<Int> = setOf(sun, main, link)

    val kind: OrientationKind = when (bases.size) {
        1 -> OrientationKind.SINGLE
        2 -> if (bases.toList().let { matrix.connected(it[0], it[1]) })
            OrientationKind.BINARY else OrientationKind.SEPARATED
        else -> OrientationKind.FOCUSED
    }

    val focus: Int? = if (kind != OrientationKind.FOCUSED) null else
        bases.filter { base -> // связана с обеими остальными, а те между собой — нет
            (bases - base).toList().let { (a, b) -> !matrix.connected(a, b) && matrix.connected(base, a) && matrix.connected(base, b) }
        }.singleOrNull()

    /** Связана ли база с базой Солнца в матрице. */
    fun linkedToSun(base: Int) = matrix.connected(sun, base)

    /** Базы 1–5 вне [bases], не связанные с Солнцем. */
    val unlinked: List<Int> = (1..5).filter { it !in bases && !linkedToSun(it) }

    /** Та же ориентация с другой базой Солнца. */
    fun withSun(base: Int): Orientation = Orientation(side, base, main, link)

    companion object {
        fun of(chart: Chart, side: Side): Orientation? {
            fun base(planet: Planet, side: Side): Int? =
                chart.activations.first { it.planet == planet && it.side == side }.position.base

            val own = side
            val other = if (own == Side.DESIGN) Side.PERSONALITY else Side.DESIGN
            val nodes = if (own == Side.DESIGN) Planet.SOUTH_NODE else Planet.NORTH_NODE
            return Orientation(
                side = own,
                sun = base(Planet.SUN, own) ?: return null,
                main = base(nodes, own) ?: return null,
                link = base(nodes, other) ?: return null,
            )
        }
    }
}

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
    val sunBase = Wheel.positionOf(sun.position.longitude, true).base ?: return null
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
            if (base == sunBase) continue
            // The epsilon stops float drift from rounding up a whole minute. For example, an
            // offset of 1.0000000000000002 gives 1, not 2.
            val whole = Math.ceil(offset - 1e-9).toInt()
            return SunBaseShift(shift * whole, base)
        }
        offset += STEP_MINUTES
    }
    return null
}
