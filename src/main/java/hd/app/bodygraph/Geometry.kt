package hd.app.bodygraph

import androidx.compose.ui.geometry.Offset
import hd.engine.Center
import hd.engine.ChannelDef
import kotlin.math.acos
import kotlin.math.sin

/**
 * All geometry for the body graph.
 *
 * Everything is in one fixed 352 x 614.6 coordinate system.
 */
object Geometry {

    const val VIEW_W = 352f
    const val VIEW_H = 614.6f
    const val VIEW_X = 24f
    const val VIEW_Y = 6.4f

    // ---- gate circles ------------------------------------------------------

    const val GATE_RADIUS = 6.8f
    const val GATE_FONT = 9.2f
    const val CHANNEL_WIDTH = 8f
    const val BRAID = false
    const val BRAID_PERIOD = 16f

    // ---- head / ajna outline and the gate columns ---------------------------

    const val HEAD_LEFT = 156f
    const val HEAD_RIGHT = 244f
    const val HEAD_HEIGHT = 67f
    const val AJNA_TOP = 99f
    const val AJNA_BOTTOM = 170f
    /**
     * mirror() reflects around 2 * M, so changing M moves the axis and every mirrored gate and
     * wire.
     */
    private const val M = 200f
    private const val L = 184f
    private const val R = 216f

    // ---- body graph shapes ---------------------------------------------------
    // Head, ajna, G, heart, spleen and solar plexus are polygons; throat, sacral
    // and root are boxes.

    sealed interface Shape {
        data class Polygon(val points: List<Offset>) : Shape
        data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) : Shape
    }

    const val CORNER = 5f

    private const val ROOT_STEP = 23f   // spacing of the root's exit ladder

    // Spleen triangle; the solar plexus is its mirror image.
    private const val SIDE_L = 171f    // left side gate column
    private const val SIDE_R = 229f    // right side gate column

    private val SPLEEN = listOf(
        Offset(32f, 418f),
        Offset(117f, 461f),
        Offset(32f, 504f),
    )

    private val PLEXUS = SPLEEN.map { mirror(it) }

    /**
     * CENTERS must stay above ROOT and THROAT, which read it while the object initialises.
     * Declared below them, it would still be null at that point and those lookups would throw.
     */
    val CENTERS: Map<Center, Shape> = mapOf(
        Center.HEAD to Shape.Polygon(listOf(
            Offset(M, 10.4f), Offset(HEAD_RIGHT, 77.4f), Offset(HEAD_LEFT, 77.4f),
        )),
        Center.AJNA to Shape.Polygon(listOf(
            Offset(HEAD_LEFT, 99f), Offset(HEAD_RIGHT, 99f), Offset(M, 170f),
        )),
        Center.THROAT to Shape.Box(M - 37.5f, 189f, M + 37.5f, 264f),
        Center.G to Shape.Polygon(listOf(
            Offset(M, M + 93f), Offset(247f, M + 140f),
            Offset(M, M + 187f), Offset(153f, M + 140f),
        )),
        Center.HEART to Shape.Polygon(listOf(
            Offset(272f, 351f), Offset(310f, 401f), Offset(234f, 401f),
        )),
        Center.SPLEEN to Shape.Polygon(SPLEEN),
        Center.SOLAR_PLEXUS to Shape.Polygon(PLEXUS),
        Center.SACRAL to Shape.Box(M - 37.5f, 438.5f, M + 37.5f, 513.5f),
        Center.ROOT to Shape.Box(M - 37.5f, 540.5f, M + 37.5f, 615.5f),
    )

    // ============================================================
    //   PATH CONSTRUCTION
    // ============================================================

    private const val CORNER_GAP = CORNER * 2f

    // ---- exit ports ---------------------------------------------------------

    private val ROOT = CENTERS[Center.ROOT] as Shape.Box
    private val THROAT = CENTERS[Center.THROAT] as Shape.Box

    // throat: 16 above 20, 38 apart
    private const val THROAT_STEP = 38f
    /**
     * Throat exits sit at y = 199 and 237, 10 below the throat's top.
     */
    private val EXIT_16 = Offset(THROAT.left, THROAT.top + CORNER_GAP)
    private val EXIT_20 = EXIT_16 + Offset(0f, THROAT_STEP)

    // root: vertical ladder 58 / 38 / 54, bottom-up
    private val EXIT_58 = Offset(ROOT.left, ROOT.bottom - CORNER_GAP)
    /**
     * Root exits climb from y = 605.5 to 582.5 and then 559.5.
     */
    private val EXIT_38 = EXIT_58 - Offset(0f, ROOT_STEP)
    private val EXIT_54 = EXIT_38 - Offset(0f, ROOT_STEP)

    // ---- spleen entry ports along its two walls ------------------------------

    private val SPLEEN_TOP = SPLEEN[0] to SPLEEN[1]
    private val SPLEEN_BOTTOM = SPLEEN[2] to SPLEEN[1]
    private val ENTRY_48 = along(SPLEEN_TOP, CORNER_GAP)
    private val ENTRY_18 = along(SPLEEN_BOTTOM, CORNER_GAP)

    /**
     * ENTRY_57 is where a line from EXIT_20, parallel to the 16-48 wire, meets the top wall. The
     * 28 and 32 entries do the same with the 18-58 direction. Gates 57, 28 and 32 reuse these
     * entry offsets from their corner labels, so their labels stay as far apart as their wires.
     */
    private val ENTRY_57 = hit(EXIT_20, ENTRY_48 - EXIT_16, SPLEEN_TOP)
    private val ENTRY_28 = hit(EXIT_38, ENTRY_18 - EXIT_58, SPLEEN_BOTTOM)
    private val ENTRY_32 = hit(EXIT_54, ENTRY_18 - EXIT_58, SPLEEN_BOTTOM)

    // label positions inside the spleen's top and bottom corners
    private val LABEL_48 = inCorner(SPLEEN[0], SPLEEN[1], SPLEEN[2])
    private val LABEL_18 = inCorner(SPLEEN[2], SPLEEN[1], SPLEEN[0])

    // ---- placed gates ---------------------------------------------------------
    // Hand-placed gate positions; the mirrored gates are derived from these.

    private val PLACED: Map<Int, Offset> = mapOf(
        64 to Offset(L, 67.4f),
        61 to Offset(M, 67.4f),
        63 to Offset(R, 67.4f),
        47 to Offset(L, 109f),
        24 to Offset(M, 109f),
        4 to Offset(R, 109f),
        17 to Offset(L, 124f),
        11 to Offset(R, 124f),
        43 to Offset(M, 144f),
        62 to Offset(L, 198f),
        23 to Offset(M, 198f),
        56 to Offset(R, 198f),
        16 to Offset(SIDE_L, EXIT_16.y + 7f),
        20 to Offset(SIDE_L, EXIT_20.y),
        45 to Offset(SIDE_R, 252f),
        31 to Offset(L, 258f), 8 to Offset(M, 258f), 33 to Offset(R, 258f),
        1 to Offset(M, 304f),
        7 to Offset(L, 322f), 13 to Offset(R, 322f),
        10 to Offset(163f, 340f),
        25 to Offset(237f, 340f),
        15 to Offset(L, 358f), 46 to Offset(R, 358f),
        2 to Offset(M, 376f),
        21 to Offset(272f, 364f),
        51 to Offset(259f, 377f),
        26 to Offset(248f, 393f),
        40 to Offset(296f, 393f),
        48 to LABEL_48,
        57 to LABEL_48 + (ENTRY_57 - ENTRY_48),
        44 to Offset(74f, 450f),
        50 to Offset(97f, 461f),
        18 to LABEL_18,
        28 to LABEL_18 + (ENTRY_28 - ENTRY_18),
        32 to LABEL_18 + (ENTRY_32 - ENTRY_18),
        5 to Offset(L, 448f),
        14 to Offset(M, 448f),
        29 to Offset(R, 448f),
        34 to Offset(SIDE_L, 463f),
        27 to Offset(SIDE_L, 483f),
        59 to Offset(SIDE_R, 483f),
        42 to Offset(L, 504f), 3 to Offset(M, 504f), 9 to Offset(R, 504f),
        53 to Offset(L, 550f), 60 to Offset(M, 550f), 52 to Offset(R, 550f),
        54 to Offset(SIDE_L, EXIT_54.y),
        38 to Offset(SIDE_L, EXIT_38.y),
        58 to Offset(SIDE_L, EXIT_58.y),
    )

    // Placed gate -> gate placed at its mirror position.
    private val MIRROR = mapOf(
        16 to 35, 20 to 12,
        48 to 36, 57 to 22,
        44 to 37, 50 to 6,
        18 to 30, 28 to 55, 32 to 49,
        54 to 19, 38 to 39, 58 to 41,
    )

    /** Stores a straight wire from [a] to [b], extended by 4 past both ends. */
    private fun putEdge(map: MutableMap<String, List<Offset>>, key: String, a: Offset, b: Offset) {
        val t = b - a
        val gap = t / t.getDistance() * 4f
        // a and b must differ. A zero-length edge divides by zero and gives NaN points.
        map[key] = listOf(a - gap, b + gap)
    }

    private val EDGE_PATHS: Map<String, List<Offset>> = buildMap {
        putEdge(this, "16-48", EXIT_16, ENTRY_48)
        putEdge(this, "20-57", EXIT_20, ENTRY_57)

        putEdge(this, "32-54", ENTRY_32, EXIT_54)
        putEdge(this, "28-38", ENTRY_28, EXIT_38)
        putEdge(this, "18-58", ENTRY_18, EXIT_58)

        // mirrored counterparts on the solar plexus side
        putEdge(this, "35-36", mirror(EXIT_16), mirror(ENTRY_48))
        putEdge(this, "12-22", mirror(EXIT_20), mirror(ENTRY_57))
        putEdge(this, "19-49", mirror(EXIT_54), mirror(ENTRY_32))
        putEdge(this, "39-55", mirror(EXIT_38), mirror(ENTRY_28))
        putEdge(this, "30-41", mirror(ENTRY_18), mirror(EXIT_58))
    }

    /**
     * Every key of MIRROR must be in PLACED, or getValue throws. Example: gate 16 at (171, 206)
     * gives gate 35 at (229, 206).
     */
    val GATES: Map<Int, Offset> = PLACED + MIRROR.map { (key, opposite) -> opposite to mirror(PLACED.getValue(key)) }

    // horizontal label nudges per gate
    val LABEL_SHIFT: Map<Int, Float> = mapOf(12 to -2.8f, 20 to -2.8f, 34 to -2.8f)

    /**
     * The trunk ends are the 20-57 wire already extended by 4, not the raw EXIT_20 and ENTRY_57
     * points.
     */
    private val TRUNK_TOP = EDGE_PATHS.getValue("20-57").first()
    private val TRUNK_BOTTOM = EDGE_PATHS.getValue("20-57").last()

    private fun footOnTrunk(p: Offset): Offset {
        val d = TRUNK_BOTTOM - TRUNK_TOP
        // This projects onto the infinite trunk line. t is not clamped to [0, 1], so the foot can
        // lie beyond either end.
        val t = ((p - TRUNK_TOP).x * d.x + (p - TRUNK_TOP).y * d.y) / (d.x * d.x + d.y * d.y)
        return TRUNK_TOP + d * t
    }

    private fun onTrunkAtY(y: Float): Offset {
        val d = TRUNK_BOTTOM - TRUNK_TOP
        // This needs a trunk that is not horizontal (d.y ≠ 0). When y equals TRUNK_TOP.y, the
        // result is TRUNK_TOP.
        return TRUNK_TOP + d * ((y - TRUNK_TOP.y) / d.y)
    }

    // JOIN_10 sits at gate 10's row, JOIN_34 is the foot of the perpendicular from gate 34.
    private val JOIN_10 = onTrunkAtY(GATES.getValue(10).y)
    private val JOIN_34 = footOnTrunk(GATES.getValue(34))

    /** Channel keys that share the integration trunk. */
    val SHARED = setOf("10-20", "10-34", "10-57", "20-34", "20-57", "34-57")

    /**
     * This is the piece from a trunk gate to its join point. It returns null for any gate outside
     * 10, 20, 34 and 57.
     */
    fun integrationStub(gate: Int): List<Offset>? = when (gate) {
        10 -> listOf(GATES.getValue(10), JOIN_10)
        20 -> listOf(TRUNK_TOP, JOIN_10)
        34 -> listOf(GATES.getValue(34), JOIN_34)
        57 -> listOf(TRUNK_BOTTOM, JOIN_34)
        else -> null
    }

    /**
     * Every channel's path. Anchors are gate or trunk coordinates only.
     */
    fun path(ch: ChannelDef): List<Offset> {
        // EDGE_PATHS is checked first, so "20-57" comes back as the straight trunk wire even
        // though the `when` below has no case for it.
        EDGE_PATHS[ch.key]?.let { return it }
        fun g(n: Int) = GATES.getValue(n)
        return when (ch.key) {
            "10-20" -> listOf(g(10), JOIN_10, TRUNK_TOP)
            "10-34" -> listOf(g(10), JOIN_10, JOIN_34, g(34))
            "10-57" -> listOf(g(10), JOIN_10, TRUNK_BOTTOM)
            "20-34" -> listOf(TRUNK_TOP, JOIN_34, g(34))
            "34-57" -> listOf(g(34), JOIN_34, TRUNK_BOTTOM)
            else -> listOf(g(ch.a), g(ch.b))
        }
    }

    // ============================================================
    //   HELPERS
    // ============================================================

    /** Point on the bisector of the angle at [corner] (towards [p1] and [p2])
     *  that lies 9.3 away from both walls. */
    private fun inCorner(corner: Offset, p1: Offset, p2: Offset): Offset {
        val u1 = (p1 - corner) / (p1 - corner).getDistance()
        val u2 = (p2 - corner) / (p2 - corner).getDistance()
        val bisector = (u1 + u2).let { it / it.getDistance() }
        // The point must lie 9.3 from each wall, so its distance along the bisector is 9.3 /
        // sin(half the corner angle). At the spleen's top corner (32, 418) the walls meet at about
        // 63.2°, so the label sits about 17.8 from the corner.
        return corner + bisector * (9.3f / sin(acos(u1.x * u2.x + u1.y * u2.y) / 2))
    }

    /** Mirror across the vertical axis x = 200. */
    private fun mirror(o: Offset): Offset = Offset(2 * M - o.x, o.y)

    private fun along(edge: Pair<Offset, Offset>, dist: Float): Offset {
        val (a, b) = edge
        // The point lies dist from the first end toward the second. With ENTRY_48 and a distance
        // of 10, it comes out at about (40.9, 422.5).
        return a + (b - a) / (b - a).getDistance() * dist
    }

    /** Where ray [p]+[d] meets the line through [edge]. */
    private fun hit(p: Offset, d: Offset, edge: Pair<Offset, Offset>): Offset {
        val (a, b) = edge
        val seg = b - a
        // cross(d, seg) is zero when d is parallel to the edge, and then t is infinite. t is not
        // limited to the segment or to positive values.
        val t = cross(a - p, seg) / cross(d, seg)
        return p + d * t
    }

    private fun cross(a: Offset, b: Offset) = a.x * b.y - a.y * b.x

}
