package hd.app.data

import hd.engine.Julian
import hd.engine.Planet
import hd.engine.Side
import java.time.Instant

/**
 * The face of the gate the Sun stands in at a given moment, with the window
 * from the Sun's entry into that face to its leaving it, and the face after it.
 */
class SkyVoice(
    val face: Int,
    val from: Instant,
    val to: Instant,
    val next: Int,
) {
    companion object {
        fun sunGate(at: Instant): Int =
            Engine.chart(at).activations.first { it.side == Side.PERSONALITY && it.planet == Planet.SUN }.gate

        fun at(now: Instant): SkyVoice {
            val face = Voices.faceOf(sunGate(now))
            // Sun ingresses within a month either side of the moment.
            val events = Engine.lineIngresses(
                now.minusSeconds(31L * 86_400),
                now.plusSeconds(31L * 86_400),
                listOf(Planet.SUN),
            ).sortedBy { it.jd }
            val nowJd = Julian.of(now)
            // An ingress exactly at now counts as passed.
            val passed = events.filter { it.jd <= nowJd }
            // The face rises at the first passing after the last one off it.
            val lastOff = passed.indexOfLast { Voices.faceOf(it.gate) != face }
            // With no passing off the face, lastOff is -1 and the earliest passing is taken; with
            // none passed, from falls back to now.
            val from = passed.drop(lastOff + 1).firstOrNull()
                ?.let { Julian.toInstant(it.jd) } ?: now
            val to = events.firstOrNull { it.jd > nowJd && Voices.faceOf(it.gate) != face }
                ?.let { Julian.toInstant(it.jd) } ?: now
            // Faces wrap: 16 gives 1, 3 gives 4.
            return SkyVoice(face, from, to, next = face % 16 + 1)
        }
    }
}
