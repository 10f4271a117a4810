package hd.app.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Path
import kotlin.math.max

// A cubic line that grows from near `middle` toward `edge`; `at` builds it for a growth k.
internal class SpotLine(
    private val middle: Offset, // the point the line grows out of
    private val core: Float, // distance from it at which the line begins
    private val edge: Offset,
) : RayShape {
    private var length = 0f
    private val path = Path()
    private var built = -1f
    private var begin = Offset.Zero
    private var c1 = Offset.Zero
    private var c2 = Offset.Zero
    private var end = Offset.Zero

    fun at(k: Float): Path {
        // The exact-match cache skips the rebuild when k is unchanged between frames.
        if (k == built) return path
        built = k
        end = lerp(middle, edge, k)
        // At k = 0, end equals middle and dir is zero, so begin stays at middle instead of
        // dividing by zero.
        val dir = (end - middle) / max(1f, (end - middle).getDistance())
        begin = middle + dir * core
        // Both control points share the y of their endpoint, so the line leaves and arrives
        // horizontally. c1 is pushed 0.55 of the x span forward and c2 half that back.
        val bow = (end.x - begin.x) * 0.55f
        c1 = Offset(begin.x + bow, begin.y)
        c2 = Offset(end.x - bow * 0.5f, end.y)
        path.reset()
        path.moveTo(begin.x, begin.y)
        path.cubicTo(c1.x, c1.y, c2.x, c2.y, end.x, end.y)
        // once fully grown, measure the length over twelve chords
        if (k == 1f) {
            var a = begin; var len = 0f
            // rayAt reads begin, c1, c2 and end, so this must follow their assignment.
            for (s in 1..12) { val b = rayAt(s / 12f); len += (b - a).getDistance(); a = b }
            length = len
        }
        return path
    }

    override val rayReady get() = built == 1f           // the line is fully grown
    override val rayStart get() = begin
    override val rayOut: Offset                         // unit direction of the first control arm
        get() { val dx = c1 - begin; return dx / max(dx.getDistance(), 1f) }
    override val rayLength get() = length
    override val rayFrom get() = 0f
    override val rayTo get() = 1f
    override fun rayAt(u: Float): Offset {
        val i = 1f - u
        return begin * (i * i * i) + c1 * (3f * i * i * u) + c2 * (3f * i * u * u) + end * (u * u * u)
    }
}
