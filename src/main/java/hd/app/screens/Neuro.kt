package hd.app.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/** A slowly turning network of nodes on a lumpy sphere, with pulses running
 *  along its connections and two travelling flames. */
internal class Neuro(seed: Int, private val n: Int) {

    private val random = Random(seed.toLong())

    /** Unit-sphere positions (the rest state) and per-node random phases for the
     *  slow breathing of each node's radius. */
    private val ux = FloatArray(n)
    private val uy = FloatArray(n)
    private val uz = FloatArray(n)
    private val phase = FloatArray(n) { random.nextFloat() * 6.28f }

    /** Projected screen position + forward depth, written by [place] each frame. */
    private val sx = FloatArray(n)
    private val sy = FloatArray(n)
    private val sz = FloatArray(n)

    /** Glow 0..1 from the two travelling hot spots, written by [place]. */
    private val heat = FloatArray(n)

    /** Signals riding the connections: [pulseFrom] -> [pulseTo] at parameter
     *  [pulseAt]: 0 leaves the first node, 1 arrives at the second. */
    private val pulsesLen = maxOf(4, n / 18)
    private val pulseFrom = IntArray(pulsesLen)
    private val pulseTo = IntArray(pulsesLen)
    private val pulseAt = FloatArray(pulsesLen) { random.nextFloat() }

    /** Last frame's time so pulses advance by elapsed seconds (clamped). */
    private var last = 0f

    /** The mesh is split into three strands - far sheet (depth <= -0.25) / mid /
     *  near (> 0.2) - each one stroke at one alpha. */
    private val far = line()
    private val mid = line()
    private val near = line()

    /** Connections touching a hot node: one paint for all. */
    private val burning = line()

    /** Node fill, recoloured for every node. */
    private val dot = Paint().apply { isAntiAlias = true }

    /** Two travelling hot-spot directions, written by [place]; each also aims a flame. */
    private val dirA = FloatArray(3)
    private val dirB = FloatArray(3)

    /** Glow ramps rebuild only when the tint or theme changes. */
    private var inkTint: Color = Color.Unspecified
    private var inkDark = false

    /** Glow brushes held across frames; transparent until the first draw. */
    private var volume: Brush = SolidColor(Color.Transparent)
    private var fireBig: Brush = SolidColor(Color.Transparent)
    private var fireSmall: Brush = SolidColor(Color.Transparent)

    /** Per-node radius on the lumpy sphere, and whether the node is left out. */
    private val restRadius = FloatArray(n)
    private val hole = BooleanArray(n)

    /** Mesh - kNN plus sparse long ties, deduped, stored as parallel endpoint
     *  arrays; [links] is the adjacency the pulses walk. */
    private val edgeA: IntArray
    private val edgeB: IntArray
    private val links: Array<IntArray>

    init {
        /** Fibonacci sphere with angular jitter. */
        val ga = PI * (3 - sqrt(5.0))
        for (i in 0 until n) {
            // y runs evenly from 1 - 1/n down to -1 + 1/n; with n = 100 the first node sits at y =
            // 0.99.
            val y = 1.0 - (0.5 + i) / n * 2
            val ring = sqrt(1.0 - y * y)
            val theta = ga * i + random.nextDouble() * 0.35
            ux[i] = (cos(theta) * ring).toFloat()
            uy[i] = y.toFloat()
            uz[i] = (sin(theta) * ring).toFloat()
            /** Lumpy radius: smooth noise over the sphere plus a little per-node jitter. */
            val patch = sin(ux[i] * 3.1f + 1.0f) *
                sin(uy[i] * 4.3f + 2.0f) *
                sin(uz[i] * 3.7f)
            val jitter = (random.nextFloat() - 0.5f) * 0.1f
            // patch lies in -1..1, so the radius stays within about 0.65..1.15 of r.
            restRadius[i] = patch * 0.2f + 0.9f + jitter
            /** Nodes near both ends of one tilted axis are left out. */
            val pole = ux[i] * 0.55f + uy[i] * 0.3f + uz[i] * 0.78f
            // pole is in -1..1; squaring it removes both caps where |pole| > about 0.79.
            hole[i] = pole * pole > 0.62f
        }

        val seen = HashSet<Long>()
        val eA = ArrayList<Int>()
        val eB = ArrayList<Int>()
        /** Nearest neighbours by dot product on the unit sphere. */
        val k = 3
        val topI = IntArray(k)
        val topD = FloatArray(k)
        for (i in 0 until n) {
            topD.fill(Float.NEGATIVE_INFINITY)
            for (j in 0 until n) {
                if (j == i) continue
                val cos = ux[i] * ux[j] + uy[i] * uy[j] + uz[i] * uz[j]
                var p = k
                // topD stays sorted high to low; p walks up to the first slot this cosine beats,
                // and p == k means it beats none of the current k.
                while (p > 0 && cos > topD[p - 1]) p--
                if (p == k) continue
                // Shift the weaker entries down one slot, dropping the last, before inserting at
                // p.
                for (m in k - 1 downTo p + 1) { topD[m] = topD[m - 1]; topI[m] = topI[m - 1] }
                topD[p] = cos
                topI[p] = j
            }
            // Every node gets up to k ties of its own, so while n > k each links entry is
            // non-empty, which the random picks for the pulses rely on.
            for (p in 0 until k) connect(seen, eA, eB, i, topI[p])
        }
        /** Long ties: ~n/10 random pairs of mid-distance (cos 0.2..0.7). */
        repeat(n / 10) {
            val a = random.nextInt(n)
            val cand = (0 until n)
                .filter { b ->
                    val cos = ux[a] * ux[b] + uy[a] * uy[b] + uz[a] * uz[b]
                    cos in 0.2f..0.7f
                }
            // Goes through connect, so a pair already linked adds no second copy.
            connect(seen, eA, eB, a, cand[random.nextInt(cand.size)])
        }
        edgeA = eA.toIntArray()
        edgeB = eB.toIntArray()
        val adj = Array(n) { ArrayList<Int>() }
        for (e in eA.indices) { adj[eA[e]].add(eB[e]); adj[eB[e]].add(eA[e]) }
        links = Array(n) { adj[it].toIntArray() }

        for (p in 0 until pulsesLen) {
            pulseFrom[p] = random.nextInt(n)
            val ls = links[pulseFrom[p]]
            pulseTo[p] = ls[random.nextInt(ls.size)]
        }
    }

    private fun line() = Paint().apply { isAntiAlias = true }

    private fun connect(seen: HashSet<Long>, eA: ArrayList<Int>, eB: ArrayList<Int>, a: Int, b: Int) {
        val lo = minOf(a, b)
        val hi = maxOf(a, b)
        // Unordered pair key, unique while both ends are below n: with n = 100, (3, 7) and (7, 3)
        // both give 307, so each tie is stored once and self-pairs are dropped.
        val key = lo.toLong() * n + hi
        if (a != b && seen.add(key)) { eA.add(a); eB.add(b) }
    }

    internal val size: Int get() = n

    /** Node [i]'s projected screen x/y and depth. */
    internal fun x(i: Int): Float = sx[i]
    internal fun y(i: Int): Float = sy[i]
    internal fun z(i: Int): Float = sz[i]
    internal fun open(i: Int): Boolean = !hole[i]

    /** Project the field for this frame around [at] with radius [r], and move the
     *  two hot spots. */
    internal fun place(at: Offset, r: Float, time: Float) {
        val ay = 0.2f * time
        val cyaw = cos(ay); val syaw = sin(ay)
        val ax = sin(0.23f * time) * 0.1f + 0.4f
        val cp = cos(ax); val sp = sin(ax)
        val sweep = 0.37f * time
        direction(dirA, sin(0.41f * time), sin(0.29f * time + 1.0f) * 0.7f, cos(sweep) * 0.45f + 0.55f)
        direction(dirB, sin(0.33f * time + 2.6f), sin(sweep + 4.0f) * 0.8f, cos(0.3f * time + 2.0f) * 0.5f + 0.4f)
        for (i in 0 until n) {
            // Each node swells and shrinks by 2% around its rest radius, out of step with its
            // neighbours through phase.
            val breathe = restRadius[i] * (sin(0.9f * time + phase[i]) * 0.02f + 1f)
            val x0 = ux[i]; val z0 = uz[i]
            // Yaw about the vertical axis, then a pitch of about 0.4 rad (±0.1) about x.
            val x1 = x0 * cyaw + z0 * syaw; val z1 = -x0 * syaw + z0 * cyaw
            val y0 = uy[i]
            val y1 = y0 * cp - z1 * sp; val z2 = y0 * sp + z1 * cp
            // Fake perspective: nodes facing the viewer (z2 = 1) are drawn 18% farther out, those
            // behind 18% closer in.
            val bulge = 1f + 0.18f * z2
            sx[i] = at.x + x1 * breathe * r * bulge
            // Screen y grows downward, so the rotated y is subtracted.
            sy[i] = at.y - breathe * y1 * r * bulge
            sz[i] = z2
            val front = max(dirA[0] * x1 + dirA[1] * y1 + dirA[2] * z2, 0f)
            val other = max(x1 * dirB[0] + y1 * dirB[1] + z2 * dirB[2], 0f)
            val fa = front * front; val ob = other * other
            // A high power keeps the glow tight around each hot spot: front = 0.9 gives 0.9^8 ≈
            // 0.43, just above the 0.35 edge threshold, while 0.8 gives about 0.17.
            heat[i] = max(fa * fa * fa * fa, ob * ob * ob * ob * ob)
        }
    }

    /** Normalises (x, y, z) into [into]. */
    private fun direction(into: FloatArray, x: Float, y: Float, z: Float) {
        val len = sqrt(x * x + y * y + z * z).coerceAtLeast(0.001f)
        into[0] = x / len
        into[1] = y / len
        into[2] = z / len
    }

    /** One flame at direction [h]: a glow plus nine sparks drifting outward. */
    private fun DrawScope.fire(
        at: Offset, r: Float, h: FloatArray, time: Float,
        alpha: Float, shift: Float, hot: Color, blend: BlendMode,
    ) {
        // Flames on the back side (h[2] below -0.25) fade to nothing; the flicker factor ranges
        // 0.56..1.0.
        val a = ((h[2] + 0.25f) *
            (sin(6.3f * time + shift) * 0.22f + 0.78f)).coerceIn(0f, 1f) * alpha
        if (a < 0.02f) return
        val u = at + Offset(h[0] * r * 0.9f, -h[1] * r * 0.9f)
        drawGlow(fireBig, u, r * 0.6f, a, blend)
        drawGlow(fireSmall, u, r * 0.17f, a, blend)
        for (k in 0 until 9) {
            // Each spark's age cycles 0..1, offset by 0.111 per spark so the nine are evenly
            // staggered.
            val t = (0.55f * time + 0.111f * k + shift) % 1f
            // Consecutive sparks are about 2.4 rad apart so their directions spread around the
            // flame.
            val ba = k * 2.4f + shift
            val spark = u + Offset(cos(ba), sin(ba)) * (t * r * 0.62f)
            val fade = 1 - t
            drawCircle(hot.copy(alpha = fade * a), radius = max(0.7f, fade * 1.5f) * r / 70.0f, center = spark)
        }
    }

    /** The draw pass: volume glow, mesh, nodes, pulses and the two flames. */
    fun draw(
        scope: DrawScope, at: Offset, r: Float, time: Float,
        tint: Color, alpha: Float, dp: Float,
    ) {
        if (alpha < 0.02f) return
        // Pulses move by real elapsed time, but never more than 0.1 s per frame, so after a pause
        // or hidden frames (the early return leaves last stale) they do not jump ahead.
        val step = (time - last).coerceIn(0f, 0.1f)
        last = time

        val canvas = scope.drawContext.canvas
        val dark = HomeInk.dark
        val hot = HomeInk.hot
        val node = HomeInk.node
        val light = HomeInk.shine(hot)
        val blend = HomeInk.blend
        val mesh = lerp(HomeInk.mesh, tint, 0.45f)

        // Brushes are rebuilt only when tint or theme changes, not on every frame.
        if (tint != inkTint || dark != inkDark) {
            inkTint = tint
            inkDark = dark
            volume = unitGlow(
                0f to Color.Transparent,
                0.62f to mesh.copy(alpha = 0.03f),
                0.92f to mesh.copy(alpha = if (dark) 0.13f else 0.07f),
                1f to Color.Transparent,
            )
            fireBig = unitGlow(
                0f to hot.copy(alpha = 0.5f),
                0.5f to hot.copy(alpha = 0.14f),
                1f to Color.Transparent,
            )
            fireSmall = unitGlow(
                0f to light.copy(alpha = 0.8f),
                0.5f to hot.copy(alpha = 0.35f),
                1f to Color.Transparent,
            )
        }
        scope.drawGlow(volume, at, r * 1.12f, alpha)
        place(at, r, time)
        far.color = mesh.copy(alpha = alpha * 0.1f); far.strokeWidth = dp * 0.5f
        mid.color = mesh.copy(alpha = alpha * 0.24f); mid.strokeWidth = 0.6f * dp
        near.color = mesh.copy(alpha = alpha * 0.46f); near.strokeWidth = 0.75f * dp
        burning.color = hot.copy(alpha = alpha * 0.9f); burning.strokeWidth = dp

        for (i in edgeA.indices) {
            val a = edgeA[i]; val m = edgeB[i]
            if (hole[a] || hole[m]) continue
            val depth = (sz[a] + sz[m]) / 2
            val paint = if (max(heat[a], heat[m]) > 0.35f) burning
                else if (depth > 0.2f) near
                else if (depth > -0.25f) mid
                else far
            canvas.drawLine(Offset(sx[a], sy[a]), Offset(sx[m], sy[m]), paint)
        }

        for (i in 0 until n) {
            if (hole[i]) continue
            val nearness = (sz[i] + 1f) / 2
            val lit = heat[i] > 0.25f
            dot.color = (if (lit) hot else node).copy(alpha = (0.72f * nearness + 0.22f) * alpha)
            canvas.drawCircle(
                Offset(sx[i], sy[i]),
                (nearness * 0.65f + 0.65f) * dp * (1f + heat[i] * 1.5f),
                dot,
            )
        }

        for (i in 0 until pulsesLen) {
            // At 1.1 per second a pulse needs about 0.9 s to cross one tie, then picks a random
            // neighbour of the node it reached.
            pulseAt[i] += 1.1f * step
            if (pulseAt[i] >= 1f) {
                pulseAt[i] = 0f
                pulseFrom[i] = pulseTo[i]
                val next = links[pulseFrom[i]]
                pulseTo[i] = next[random.nextInt(next.size)]
            }
            val a = pulseFrom[i]; val m = pulseTo[i]
            if (hole[a] || hole[m]) continue
            val pos = lerp(Offset(sx[a], sy[a]), Offset(sx[m], sy[m]), pulseAt[i])
            // Maps mean depth from -1..1 to 0..1, so pulses behind the sphere are drawn fainter.
            val horizon = (sz[a] + sz[m]) / 4 + 0.5f
            scope.drawCircle(hot.copy(alpha = 0.28f * horizon * alpha), radius = dp * 3.4f, center = pos)
            scope.drawCircle(light.copy(alpha = horizon * 0.95f * alpha), radius = dp * 1.05f, center = pos)
        }
        scope.fire(at, r, dirA, time, alpha, 0f, hot, blend)
        scope.fire(at, r, dirB, time, alpha * 0.7f, 3f, hot, blend)
    }
}
