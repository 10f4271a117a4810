/*
 * Classifies how a chart activates one tone's channels: of keeps the listed channel gates that are
 * active on the chart, then picks CHANNEL, GATES or NONE.
 */
package hd.app.data

import hd.engine.Chart

/**
 * Состояние каналов тона [tone] на карте: целый канал, отдельные ворота или ничего.
 */
class ToneStream private constructor(
    val tone: Int,
    /** Активные ворота каналов этого тона. */
    val gates: List<Int>,
    val state: StreamState,
) {
    companion object {
        /** Каналы по тонам. */
        val CHANNELS: Map<Int, List<Pair<Int, Int>>> = mapOf(
            1 to listOf(54 to 32, 44 to 26, 21 to 45),
            2 to listOf(58 to 18, 48 to 16),
            3 to listOf(63 to 4, 17 to 62),
            4 to listOf(64 to 47, 11 to 56),
            5 to listOf(41 to 30, 36 to 35),
            6 to listOf(19 to 49, 37 to 40),
        )

        fun of(chart: Chart, tone: Int): ToneStream {
            // getValue throws for any tone outside 1..6, since only those keys exist.
            val channels = CHANNELS.getValue(tone)
            val active = chart.definition.activeGates
            val flowing = channels.flatMap { it.toList() }.filter { it in active }
            val state = when {
                // CHANNEL is checked first, so for tone 2 with gates 58 and 18 active the state is
                // CHANNEL, even though flowing also lists both gates.
                channels.any { (a, b) -> a in active && b in active } -> StreamState.CHANNEL
                flowing.isNotEmpty() -> StreamState.GATES
                else -> StreamState.NONE
            }
            return ToneStream(tone, flowing, state)
        }
    }
}
