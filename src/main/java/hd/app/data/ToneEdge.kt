package hd.app.data

import hd.engine.Arrow
import hd.engine.Chart
import hd.engine.Julian
import hd.engine.Side
import hd.engine.VariableArrow

import java.time.Duration

/**
 * Границы тона стрелки одной стороны в целых минутах, в пределах ±[LIMIT] минут.
 * null — в эту сторону тон в пределах окна не меняется.
 */
class ToneEdge(
    val side: Side,
    /** минут назад до первой минуты, где тон уже другой */
    val earlier: Int?,
    /** минут вперёд до первой минуты, где тон уже другой */
    val later: Int?,
    /** стрелка на краю окна «раньше» отличается от текущей */
    val arrowEarlier: Boolean,
    /** стрелка на краю окна «позже» отличается от текущей */
    val arrowLater: Boolean,
) {
    val near: Boolean get() = earlier != null || later != null

    companion object {
        const val LIMIT = 15

        /**
         * Найти границы тона стрелки стороны [side]. [shifted] перестраивает карту
         * на рождение + минуты.
         */
        fun of(chart: Chart, side: Side, shifted: (Long) -> Chart = defaultShift(chart)): ToneEdge {
            fun arrowOf(side: Side, chart: Chart): VariableArrow =
                if (side == Side.DESIGN) chart.variables.determination else chart.variables.awareness

            // Бинарный поиск первой минуты со сменой тона в направлении [sign].
            fun find(shifted: (Long) -> Chart, tone: Int, arrow: Arrow, side: Side, sign: Int): Pair<Int?, Boolean> {
                val step = sign.toLong()
                val edge = arrowOf(side, shifted(LIMIT * step))
                // Only the window edge is tested, so a tone that changes inside the window but
                // matches again at ±15 minutes gives null.
                if (edge.tone == tone) return Pair(null, false)
                var hi = LIMIT
                var lo = 0
                while (hi - lo > 1) {
                    val mid = (lo + hi) / 2
                    // Invariant: minute lo keeps the current tone and minute hi has a different
                    // one, and the loop stops when they are adjacent. Change at minute 7: hi 15→7,
                    // then lo 3→5→6, result 7.
                    if (arrowOf(side, shifted(mid * step)).tone == tone) lo = mid else hi = mid
                }
                // The arrow flag compares the arrow at the window edge, not at minute hi.
                return Pair(hi, edge.arrow != arrow)
            }

            val tone = arrowOf(side, chart).tone
            val arrow = arrowOf(side, chart).arrow
            val (earlier, arrowEarlier) = find(shifted, tone, arrow, side, -1)
            val (later, arrowLater) = find(shifted, tone, arrow, side, +1)
            return ToneEdge(side, earlier, later, arrowEarlier, arrowLater)
        }

        private fun defaultShift(chart: Chart): (Long) -> Chart {
            val birth = chart.birthJd?.let { Julian.toInstant(it) }
            // Without a birth time every shift returns the same chart, so both directions give
            // null.
            return { m -> if (birth != null) Engine.chart(birth.plus(Duration.ofMinutes(m))) else chart }
        }
    }
}
