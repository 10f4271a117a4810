package hd.app.data

import hd.engine.Chart
import hd.engine.Planet
import hd.engine.Position
import hd.engine.Side

/**
 * Линия истории карты: опорные позиции окружения и перспективы, их тоны
 * и подсвеченные активации дизайна и личности.
 */
class StoryLine private constructor(
    val ground: Position,
    val view: Position,
    val bodyTone: Int,
    val viewTone: Int,
    private val placeTone: Int,
    private val ownViewTone: Int,
    val cells: Map<Side, Map<Planet, LitKind>>,
) {
    val placeColor: Int get() = ground.color

    val viewColor: Int get() = view.color

    /** Тон 1–3 — левая сторона. */
    val bodyLeft: Boolean get() = bodyTone <= 3
    val viewLeft: Boolean get() = viewTone <= 3

    /** Лежат ли оба тона по одну сторону. */
    val bodySame: Boolean get() = bodyLeft == (placeTone <= 3)
    val viewSame: Boolean get() = viewLeft == (ownViewTone <= 3)

    companion object {
        /** Солнце, Земля и узлы не подсвечиваются. */
        private val OUTSIDE = setOf(Planet.SUN, Planet.EARTH, Planet.NORTH_NODE, Planet.SOUTH_NODE)

        fun of(chart: Chart): StoryLine {
            val v = chart.variables
            val pole = v.environment.opposite.position
            val view = v.perspective.leading.position
            fun wall(side: Side, pole: Position) =
                chart.activations
                    .filter { it.side == side && it.planet !in OUTSIDE }
                    .mapNotNull { a -> level(a.position, pole)?.let { a.planet to it } }
                    .toMap()

            return StoryLine(
                ground = pole,
                view = view,
                bodyTone = v.perspective.opposite.position.tone,
                viewTone = v.environment.leading.position.tone,
                placeTone = v.environment.tone,
                ownViewTone = v.perspective.tone,
                cells = mapOf(
                    Side.DESIGN to wall(Side.DESIGN, pole),
                    Side.PERSONALITY to wall(Side.PERSONALITY, view),
                ),
            )
        }

        /** Уровень подсветки: связь цветов и тот же тон — TONE, связь цветов — COLOR,
         *  линия равна цвету опоры — LINE, иначе не подсвечивается. */
        private fun level(cell: Position, pole: Position): LitKind? {
            val link = Bond.of(cell.color, pole.color)
            return when {
                link.linked && cell.tone == pole.tone -> LitKind.TONE
                link.linked -> LitKind.COLOR
                cell.line == pole.color -> LitKind.LINE
                else -> null
            }
        }
    }
}
