package hd.app.data

import hd.engine.Chart
import hd.engine.Planet
import hd.engine.Side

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
