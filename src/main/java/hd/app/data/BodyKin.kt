package hd.app.data

import hd.engine.Chart
import hd.engine.Planet
import hd.engine.Side

/**
 * Kin reading between one chart's design North Node and another chart's design Sun.
 */
class BodyKin private constructor(
    val gate: Int,
    val link: Int,
    val sun: Int,
    val shift: SunBaseShift?,
) {
    /** How the node's base relates to the sun's base. */
    val match = kinMatch(BaseMatrix.DESIGN, link, sun)

    /** The same match against the shifted sun base, if there is a shift. */
    val shiftMatch = shift?.let { kinMatch(BaseMatrix.DESIGN, link, it.base) }

    companion object {
        /** Null when either base is unknown. */
        fun of(who: Chart, whom: Chart): BodyKin? {
            // first throws when the design North Node or Sun activation is absent. Only a missing
            // base yields null.
            val link = who.activations.first { it.planet == Planet.NORTH_NODE && it.side == Side.DESIGN }.position
            val sun = whom.activations.first { it.planet == Planet.SUN && it.side == Side.DESIGN }.position
            // Each `?: return null` leaves of() before the constructor runs, so sunBaseShift is
            // computed only when both bases are known.
            return BodyKin(link.gate, link.base ?: return null, sun.base ?: return null, sunBaseShift(whom, Side.DESIGN))
        }
    }
}

/** Same base, bases connected in the matrix, or neither. */
fun kinMatch(matrix: BaseMatrix, link: Int, sun: Int) = when {
    // Equal bases count as SAME before the matrix is consulted.
    link == sun -> KinMatch.SAME
    matrix.connected(link, sun) -> KinMatch.LINKED
    else -> KinMatch.NONE
}
