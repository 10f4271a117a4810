package hd.app.data

import hd.engine.Chart
import hd.engine.Side

/**
 * Цепочка фиксирования по ведущей позиции переменной: для Дизайна — по окружению,
 * для Личности — по перспективе.
 */
class NodeChain private constructor(
    val side: Side,
    val color: Int,
    val tone: Int,
    val line: Int,
) {
    /** Левая сторона — тоны 1–3. */
    val left: Boolean get() = tone <= 3

    /**
     * Фиксирование: для Дизайна — сторона пары из [PLACE_SIDES] по цвету,
     * для Личности — сфокусированный или периферийный.
     */
    val fixing: String
        get() = if (side == Side.DESIGN) {
            val (liKua, anHun) = PLACE_SIDES.getValue(color)
            if (left) liKua else anHun
        } else {
            if (left) "сфокусированный" else "периферийный"
        }

    /** Роль по стороне тона: левая — наблюдаемый, правая — наблюдатель. */
    val role: String get() = if (left) "наблюдаемый" else "наблюдатель"

    /** Отвлечение — парный цвет к [color]. */
    val distraction: Int
        get() = pairColor(color)

    companion object {
        fun of(chart: Chart, side: Side): NodeChain {
            // Дизайн — по окружению, Личность — по перспективе.
            val placement = if (side == Side.DESIGN) chart.variables.environment
                else chart.variables.perspective
            val p = placement.leading.position
            return NodeChain(side, p.color, p.tone, p.line)
        }
    }
}
