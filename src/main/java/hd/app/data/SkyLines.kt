package hd.app.data

import hd.engine.Planet
import hd.engine.Julian
import hd.engine.Side
import java.time.Instant

/**
 * The line stays of the personality planets over [from] to [to]: for each planet, the spans in
 * which it holds one gate and line, ordered by start.
 */
internal class SkyLines(val from: Instant, val to: Instant, val stays: List<LineStay>) {

    /** The stays inside [gate] overlapping [a, b), clipped to that span. */
    fun inGate(gate: Int, a: Instant, b: Instant): List<LineStay> = stays
        .filter { it.gate == gate && it.end > a && it.start < b }
        .map { LineStay(it.planet, maxOf(it.start, a), minOf(it.end, b), it.gate, it.line) }

    companion object {
        /** Builds the stays from the personality chart at [from] and the line ingresses up to [to]. */
        fun of(from: Instant, to: Instant): SkyLines {
            // One open stay per planet, running to the end of the range until an ingress closes
            // it.
            val bodies = hashMapOf<Planet, LineStay>()
            for (a in Engine.chart(from).activations)
                if (a.side == Side.PERSONALITY && a.planet.activates)
                    bodies[a.planet] = LineStay(a.planet, from, to, a.gate, a.line)
            val stays = mutableListOf<LineStay>()
            for (ingress in Engine.lineIngresses(from, to)) {
                val at = Julian.toInstant(ingress.jd)
                // An ingress closes the planet's open stay at the ingress instant and opens the
                // next one from there.
                bodies[ingress.planet]?.let { stays += LineStay(it.planet, it.start, at, it.gate, it.line) }
                bodies[ingress.planet] = LineStay(ingress.planet, at, to, ingress.gate, ingress.line)
            }
            // Stays still open run to the end of the range.
            stays += bodies.values
            // Drops zero-length stays, such as one closed by an ingress exactly at from.
            return SkyLines(from, to, stays.filter { it.end > it.start }.sortedBy { it.start })
        }
    }
}
