package hd.app.data

import hd.engine.Chart
import hd.engine.Side

/**
 * The leading position of one side, all the way down: gate, line, color and tone.
 */
class ToneChain private constructor(
    val side: Side,
    val tone: Int,
    val color: Int,
    val line: Int,
    val gate: Int,
    val stream: ToneStream,
) {
    /** The left tones are the first three. */
    val left: Boolean get() = tone <= 3
    /** First of the color's pair for a left tone, second otherwise. */
    val fixing: String get() { val (motivation, awareness) = sides(side, color); return if (left) motivation else awareness }
    /** The other half of the color's pair. */
    val start: String get() { val (motivation, awareness) = sides(side, color); return if (left) awareness else motivation }
    /** Bond of tone and color. */
    val toneColor get() = Bond.of(tone, color)
    /** Bond of color and line. */
    val colorLine get() = Bond.of(color, line)
    /** The tone matches the line while the color does not. */
    val falseResonance get() = tone == line && color != tone
    /** The color paired with this one. */
    val transfer get() = pairColor(color)

    /**
     * sides() uses getValue, so a color missing from its map throws NoSuchElementException on
     * every read of fixing or start.
     */
    companion object {
        /** Chain of the leading position of the given side. */
        fun of(chart: Chart, side: Side): ToneChain {
            // Only DESIGN reads determination, and any other side reads awareness.
            val position = if (side == Side.DESIGN) chart.variables.determination.leading.position
                           else chart.variables.awareness.leading.position
            // The stream is derived from the tone alone. Arguments follow the constructor order:
            // tone, color, line, gate.
            return ToneChain(side, position.tone, position.color, position.line, position.gate,
                ToneStream.of(chart, position.tone))
        }

        /** Pair of sides for a color: regime for design, motivation for personality. */
        fun sides(side: Side, color: Int): Pair<String, String> =
            (if (side == Side.DESIGN) REGIME_SIDES else MOTIVATION_SIDES).getValue(color)
    }
}
