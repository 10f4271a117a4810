package hd.app.data

import hd.engine.Activation
import hd.engine.Chart
import hd.engine.Definition
import hd.engine.Derived
import hd.engine.Julian
import hd.engine.Planet
import hd.engine.Position
import hd.engine.Side
import java.time.Instant

/**
 * Месячная пульсация: Луна личности на фоне неизменного натала.
 * Границы сегментов — переходы Луны из ворот в ворота.
 */
object MoonMonth {

    const val DAYS: Int = 28

    /**
     * Месячные микро-стрелки пульса за [from]..[to]: дельта, которую даёт именно
     * Луна на фоне натала. Соседние сегменты с теми же каналами сливаются.
     */
    fun spans(natal: Chart, from: Instant, to: Instant): List<MoonSpan> {
        val ingresses = Engine.moonIngresses(from, to)
        var gate = ingresses.firstOrNull()?.fromGate
            ?: Engine.chart(from).positionOf(Planet.MOON, Side.PERSONALITY)!!.gate

        val instants = listOf(from) + ingresses.map { Julian.toInstant(it.jd) } + to
        val gates = listOf(gate) + ingresses.map { it.toGate }

        val result = mutableListOf<MoonSpan>()
        gates.forEachIndexed { i, g ->
            val span = spanOf(natal, instants[i], instants[i + 1], g)
            val last = result.lastOrNull()
            if (last != null && last.channels == span.channels) {
                result[result.lastIndex] = MoonSpan(last.start, span.end, last.channels, last.centers, last.type)
            } else {
                result += span
            }
        }
        return result
    }

    /** Дельта одного сегмента: что даёт Луна сверх натала. */
    private fun spanOf(natal: Chart, start: Instant, end: Instant, gate: Int): MoonSpan {
        val moon = Activation(Planet.MOON, Side.PERSONALITY, Position(gate, 1, 1, 1, null, 0.0))
        val withMoon = Definition(natal.activations + moon)
        val baseline = natal.definition

        val channels = withMoon.definedChannels.filterNot { it in baseline.definedChannels }
        val centers = withMoon.definedCenters - baseline.definedCenters
        return MoonSpan(start, end, channels, centers, Derived.type(withMoon))
    }
}
