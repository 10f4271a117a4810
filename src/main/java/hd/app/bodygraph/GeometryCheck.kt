package hd.app.bodygraph

import androidx.compose.ui.geometry.Offset
import hd.engine.CHANNELS
import hd.engine.ChannelDef

/**
 * Finds pairs of channels whose drawn paths run close to each other.
 *
 * For every pair of channels it walks both paths and counts how many sample
 * points of the first come near the second, skipping points inside a centre,
 * pairs where both channels are on the shared list, and pairs that share a
 * gate. A high count is a picture with two channels drawn over each other.
 */
object GeometryCheck {

    const val MIN_GAP = 3f

    // Channels ending at the same gate meet there by design, so they are
    // not counted as overlapping.
    private fun sharesGate(a: ChannelDef, b: ChannelDef): Boolean =
        a.a == b.a || a.a == b.b ||
            a.b == b.a || a.b == b.b

    /** Samples each segment of the polyline at about one point per unit of length. */
    private fun sample(pts: List<Offset>): List<Offset> =
        pts.zipWithNext { from, to ->
            val steps = (to - from).getDistance().toInt().coerceAtLeast(1)
            (0 until steps).map { i -> from + (to - from) * (i.toFloat() / steps) }
        }.flatten() + pts.last()

    /** Whether [p] lies inside any centre's shape. */
    private fun insideCenter(p: Offset): Boolean = Geometry.CENTERS.values.any { s ->
        when (s) {
            is Geometry.Shape.Box ->
                p.x >= s.left && p.x <= s.right && p.y >= s.top && p.y <= s.bottom
            is Geometry.Shape.Polygon -> {
                // This is the cross product of each edge with the point. Its sign says which side
                // of that edge the point lies on.
                val sign = s.points.indices.map { i ->
                    val a = s.points[i]; val b = s.points[(i + 1) % s.points.size]
                    ((b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x))
                }
                // Inside means no two edges disagree in sign. A point on an edge gives zero and
                // counts as inside.
                !(sign.any { it < 0 } && sign.any { it > 0 })
            }
        }
    }

    data class Close(val a: String, val b: String, val length: Int)

    fun closePairs(): List<Close> {
        /**
         * Each path is sampled once here, not once per pair. Points inside a centre are dropped
         * before any distance test.
         */
        val samples = CHANNELS.associate { it.key to sample(Geometry.path(it)).filterNot(::insideCenter) }
        val out = mutableListOf<Close>()
        /**
         * Starting j at i + 1 visits each unordered pair once and never pairs a channel with
         * itself.
         */
        for (i in CHANNELS.indices) for (j in i + 1 until CHANNELS.size) {
            val a = CHANNELS[i]; val b = CHANNELS[j]
            if (a.key in Geometry.SHARED && b.key in Geometry.SHARED) continue
            if (sharesGate(a, b)) continue
            val pa = samples.getValue(a.key); val pb = samples.getValue(b.key)
            // Points of a closer than 11 units to any point of b count as running together.
            val length = pa.count { p -> pb.any { (it - p).getDistance() < 11f } }
            // The length counts only points of a near b. The count is not symmetric, and only the
            // pair's first channel is measured.
            if (length > 0) out += Close(a.key, b.key, length)
        }
        return out.sortedByDescending { it.length }
    }
}
