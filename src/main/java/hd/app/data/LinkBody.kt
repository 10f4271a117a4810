package hd.app.data

import hd.engine.Chart
import hd.engine.Planet
import hd.engine.Side

/**
 * Совпадения планет противоположной стороны с позициями переменных: по линии,
 * по цвету или по тому и другому.
 */
class LinkBody private constructor(
    /** сторона, для которой строится модель */
    val side: Side,
    /** планета -> что совпало */
    val cells: Map<Planet, LitKind>,
) {
    /** противоположная сторона */
    val quadrant: Side get() = if (side == Side.DESIGN) Side.PERSONALITY else Side.DESIGN

    /** число клеток, совпавших по линии (LINE или TONE) */
    val lineHits: Int get() = cells.values.count { it != LitKind.COLOR }

    /** три и больше совпадений по линии - сильная; одна клетка или две только по цвету - слабая */
    val level: Level
        get() = when {
            // Example: {LINE, COLOR} gives lineHits 1 and size 2, so MIDDLE. {COLOR, COLOR} is
            // WEAK, and an empty map is WEAK.
            lineHits >= 3 -> Level.STRONG
            cells.size <= 1 || (cells.size == 2 && lineHits == 0) -> Level.WEAK
            else -> Level.MIDDLE
        }

    enum class Level(val key: String) { STRONG("strong"), MIDDLE("middle"), WEAK("weak") }

    companion object {
        /** планеты, не участвующие в совпадениях */
        private val OUTSIDE = setOf(Planet.SUN, Planet.EARTH, Planet.NORTH_NODE, Planet.SOUTH_NODE)

        fun of(chart: Chart, side: Side): LinkBody {
            // The design side is matched against the environment's leading line. The personality
            // side uses the perspective's opposite.
            val position = (if (side == Side.DESIGN) chart.variables.environment.leading
            else chart.variables.perspective.opposite).position
            val exposed = (if (side == Side.DESIGN) chart.variables.perspective
            else chart.variables.environment).leading.position
            val other = if (side == Side.DESIGN) Side.PERSONALITY else Side.DESIGN
            // Only the opposite side's planets count, and Sun, Earth and both nodes are excluded.
            val otherActivations = chart.activations.filter { it.side == other && it.planet !in OUTSIDE }
            // toMap keeps one entry per planet, and a repeated planet keeps its last match.
            return LinkBody(side, otherActivations.mapNotNull { a ->
                val bond = Bond.of(a.position.color, exposed.color)
                val sameLine = a.position.line == position.line
                // TONE is tested first, so a planet matching both line and color is never counted
                // as LINE or COLOR alone.
                when {
                    bond.linked && sameLine -> a.planet to LitKind.TONE
                    sameLine -> a.planet to LitKind.LINE
                    bond.linked -> a.planet to LitKind.COLOR
                    else -> null
                }
            }.toMap())
        }
    }
}
