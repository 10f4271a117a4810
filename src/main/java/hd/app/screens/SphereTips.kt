package hd.app.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.max
import kotlin.math.min

// Line tips that walk from node to node across the sphere, one tip per ray.
//
// Each tip stands on a node of the sphere and, once that node no longer holds, hops to the
// cheapest suitable one nearby. A tip with nowhere to go fades out and lets go of its node.
internal class SphereTips(private val sphere: Neuro, rays: Int) {
    private val node = IntArray(rays) { -1 }   // the node a tip stands on, or -1
    private val prev = IntArray(rays) { -1 }   // the one it came from, to be walked between
    /**
     * Starts at 1 so a tip without a node counts as arrived and may pick one at once.
     */
    private val hop = FloatArray(rays) { 1f }  // 0 when a walk to the next node starts, 1 once there
    /** How visible a tip is: eases toward 1 while attached, toward 0 while fading or detached. */
    private val seen = FloatArray(rays)
    private val fading = BooleanArray(rays)
    // The time from which a tip's run effect plays, or NaN when none is pending.
    private val runAt = FloatArray(rays) { Float.NaN }

    private var dt = 0f
    private var last = Float.NaN

    /** How many hops from one node to another the tips have made. */
    internal var hops = 0
        private set

    fun frame(time: Float) {
        // The first frame gets dt 0. Time running backwards gives 0, and a stall is capped at 0.1
        // s so hops and fades never jump.
        dt = if (last.isNaN()) 0f else (time - last).coerceIn(0f, 0.1f)
        last = time
    }

    // --- reading the sphere ------------------------------------------------------------------

    // How far node j lies from `start` in the direction pointing away from `center`.
    private fun outward(j: Int, start: Offset, center: Offset): Float {
        val ox = start.x - center.x; val oy = start.y - center.y
        // The floor of 1 avoids dividing by zero when start sits on center.
        val len = max(kotlin.math.sqrt(ox * ox + oy * oy), 1f)
        // Projection onto the unit direction from center to start: positive means outward,
        // negative means back toward center.
        return ((sphere.x(j) - start.x) * ox + (sphere.y(j) - start.y) * oy) / len
    }

    private fun reach(j: Int, start: Offset): Float {
        val rx = sphere.x(j) - start.x; val ry = sphere.y(j) - start.y
        return kotlin.math.sqrt(rx * rx + ry * ry)
    }

    // Whether a tip may stay on node j: open, facing front, not too far outward and within reach.
    private fun holds(j: Int, start: Offset, center: Offset, unit: Float): Boolean =
        sphere.open(j) && sphere.z(j) > 0.03f &&
            outward(j, start, center) < unit * 8f && reach(j, start) < unit * 38f

    // The cheapest node for tip i: open, facing front, not outward of `start`, between eight
    // and `far` units away, and neither held nor just left by another tip. -1 if there is none.
    // The cost is the distance plus half of the sideways offset.
    private fun pick(i: Int, start: Offset, center: Offset,
                     unit: Float, far: Float): Int {
        val n = sphere.size
        var b = -1; var best = Float.MAX_VALUE
        for (j in 0 until n) {
            // Pick needs z of at least 0.15 while holds accepts above 0.03, and far is at most 36
            // units against the 38 limit. A freshly picked node therefore always holds, so tips do
            // not flicker between nodes.
            if (!sphere.open(j) || sphere.z(j) < 0.15f) continue
            if (j == node[i]) continue
            val along = outward(j, start, center)
            if (along > 0f) continue                   // outward of the start
            val gap = reach(j, start)
            if (gap < unit * 8f) continue              // too close
            if (gap > unit * far) continue             // too far
            // held or just left by another tip
            if (node.indices.any { it != i && (node[it] == j || prev[it] == j) }) continue
            val cost = gap + kotlin.math.sqrt(
                (gap * gap - along * along).coerceAtLeast(0f)) * 0.5f
            if (cost < best) { best = cost; b = j }
        }
        return b
    }

    // Advances tip i: picks a new node once the current one no longer holds (searching within
    // 26 units first, then 36), eases the hop and the visibility, and drops the tip once it has
    // faded out.
    fun update(i: Int, start: Offset, center: Offset, unit: Float) {
        val intent = node[i]
        // an arrived tip keeps its node while that node still holds
        if (hop[i] >= 1f && (intent < 0 || !holds(intent, start, center, unit))) {
            val stay = pick(i, start, center, unit, 26f).let { if (it >= 0) it else
                       pick(i, start, center, unit, 36f) }
            if (stay >= 0) { prev[i] = intent; node[i] = stay; fading[i] = false
                // a first attachment starts its run staggered by ray
                if (intent >= 0) { hop[i] = 0f; hops++ } else runAt[i] = last + i * 0.73f % 3f }
            else if (intent >= 0) fading[i] = true
        }
        if (hop[i] < 1f) {
            // A walk between nodes takes 1.2 s.
            hop[i] = min(1f, hop[i] + dt / 1.2f)
            // Arriving restarts the run effect from this frame.
            if (hop[i] >= 1f) runAt[i] = last
        }
        val target = if (node[i] < 0 || fading[i]) 0f else 1f
        // At 2.5 per second, a full fade in or out takes 0.4 s.
        seen[i] = if (seen[i] < target) min(target, seen[i] + dt * 2.5f)
                  else max(target, seen[i] - dt * 2.5f)
        // The node is released only once the tip is invisible, so it fades where it stood.
        if (fading[i] && seen[i] <= 0f) { node[i] = -1; prev[i] = -1; fading[i] = false }
    }

    // Where tip i stands: eased from its previous node to its current one while hopping,
    // Unspecified when it has no node.
    internal fun tip(i: Int): Offset {
        val intent = node[i]; if (intent < 0) return Offset.Unspecified
        val target = Offset(sphere.x(intent), sphere.y(intent))
        val source = prev[i]
        val f = hop[i]
        if (f >= 1f || source < 0) return target
        // Smoothstep easing: f = 0.25 gives 0.156 and f = 0.5 gives 0.5.
        return lerp(Offset(sphere.x(source), sphere.y(source)), target, f * f * (3 - 2 * f))
    }

    internal fun attached(i: Int): Boolean = node[i] >= 0

    // --- drawing -----------------------------------------------------------------------------
    /** Whether a tip's run effect is pending or still playing. */
    internal fun running(i: Int): Boolean = !runAt[i].isNaN()

    /** Draws tip i as a curve from `start`, bowed against `out`, with a dot at the tip. */
    fun draw(scope: DrawScope, i: Int, start: Offset, out: Offset, color: Color,
        alpha: Float, dp: Float) {
        val vis = seen[i] * alpha
        val end = tip(i)
        if (vis < 0.02f || end == Offset.Unspecified) return
        val span = (end - start).getDistance()
        // The control point sits behind start, against out, at 0.45 of the span.
        val c = start - out * (span * 0.45f)
        path.reset()
        path.moveTo(start.x, start.y)
        path.quadraticBezierTo(c.x, c.y, end.x, end.y)
        val hot = HomeInk.shine(color)
        scope.drawPath(path, color = hot.copy(alpha = 0.55f * vis),
            style = Stroke(width = dp))
        scope.drawCircle(color = hot.copy(alpha = 0.9f * vis), radius = dp * 1.5f, center = end)
    }

    // Draws a light running along the same curve from the tip back to `start`. Returns true
    // once it has arrived there.
    private val path = Path()
    fun run(scope: DrawScope, i: Int, start: Offset, out: Offset, color: Color,
        alpha: Float, dp: Float, light: RayLight): Boolean {
        val begin = runAt[i]
        // A staggered run stays pending until its start time.
        if (begin.isNaN() || last < begin) return false
        val end = tip(i)
        // A detached or fading tip cancels its run.
        if (end == Offset.Unspecified || fading[i]) { runAt[i] = Float.NaN; return false }
        // The floor of one dp keeps the division below finite when the tip meets start.
        val span = max((end - start).getDistance(), dp)
        // The light moves at 22 dp per second, so a 110 dp span takes 5 s.
        val t = (last - begin) * 22f * dp / span
        if (t >= 1f) { runAt[i] = Float.NaN; return true }
        val c = start - out * (span * 0.45f)
        val inv = 1f - t
        // This is the draw curve with its ends swapped: t = 0 is at the tip and t = 1 at start.
        val mid = start * (t * t) + c * (2f * t * inv) + end * (inv * inv)
        // fades in over the first quarter second
        light.dot(scope, mid, color, seen[i] * alpha * min(1f, (last - begin) / 0.25f), dp)
        return false
    }

}
