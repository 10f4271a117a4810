/*
 * Builds a reading from a chart's personality and design Sun activations, plus a life phase set by
 * the first Saturn and Chiron returns. The factory `of` computes everything once. The other
 * methods turn the stored lines, colors and phase into arrays of key–value arguments. A phase pair
 * is added only when the body or mind line is 6.
 */
package hd.app.chart

import hd.app.data.LifeCycles
import hd.engine.Activation
import hd.engine.Chart
import hd.engine.CycleKind
import hd.engine.Planet
import hd.engine.Side

/** Чтение по Ролям: линии и цвета Солнца Сознания и Дизайна, фаза — по возвратам Сатурна и Хирона. */
class RolesReading(
    val bodyLine: Int,
    val bodyColor: Int,
    val mindLine: Int,
    val mindColor: Int,
    /** "before" | "roof" | "after". */
    val phase: String?,
    val line: String,
) {
    fun story(gate: Int): Array<Pair<String, String>> =
        listOf("body" to bodyLine.toString(), "gate" to gate.toString(), "mind" to mindLine.toString())
            .plus(sixthPhase()).toTypedArray()

    fun colorPart(gate: Int): Array<Pair<String, String>>? {
        if (mindLine == 6 && phase == "after") return null
        return arrayOf("color" to mindColor.toString(), "gate" to gate.toString(), "line" to mindLine.toString(), "part" to "color")
    }

    fun mix(): Array<Pair<String, String>> =
        listOf("body" to bodyLine.toString(), "mind" to mindLine.toString(), "part" to "mix").plus(sixthPhase()).toTypedArray()

    // Фаза важна только при шестой линии тела или ума.
    private fun sixthPhase(): List<Pair<String, String>> =
        listOfNotNull(phase?.takeIf { bodyLine == 6 || mindLine == 6 }?.let { "phase" to it })

    companion object {
        // Throws NoSuchElementException if the chart has no Sun activation on that side.
        private fun findSun(chart: Chart, side: Side): Activation =
            chart.activations.first { it.planet == Planet.SUN && it.side == side }

        fun of(chart: Chart, now: Double): RolesReading {
            val mind = findSun(chart, Side.PERSONALITY)
            val body = findSun(chart, Side.DESIGN)
            val saturn = runCatching { LifeCycles.rare(chart, CycleKind.SATURN_RETURN).firstOrNull()?.jd }.getOrNull()
            val chiron = runCatching { LifeCycles.rare(chart, CycleKind.CHIRON_RETURN).firstOrNull()?.jd }.getOrNull()
            // A failed or empty return lookup keeps the phase earlier: no Saturn date gives
            // before, and no Chiron date gives roof. For example, now past Saturn but before
            // Chiron gives roof.
            val phase =
                if (saturn == null || now < saturn) "before" else if (chiron == null || now < chiron) "roof" else "after"
            return RolesReading(
                bodyLine = body.line,
                bodyColor = body.position.color,
                mindLine = mind.line,
                mindColor = mind.position.color,
                phase = phase,
                line = "Профиль ${mind.line}/${body.line}. Ум: цвет ${mind.position.color}. Тело: цвет ${body.position.color}.",
            )
        }
    }
}
