package hd.app.bodygraph

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import hd.engine.Center
import hd.engine.Side

/**
 * A small bodygraph, drawn through the same [Bodygraph] renderer as the
 * full one.
 */

/**
 * The width is derived from this height and the bounds' aspect ratio, so changing it rescales
 * both.
 */
val MINI_HEIGHT = 54.dp

/** Channel width used for the mini graph. */
const val MINI_CHANNEL_SCALE = 2.2f

/** Bounding box of every centre's shape, padded by 4 on each side. */
val MINI_BOUNDS: Rect = run {
    val points = Geometry.CENTERS.values.flatMap { s ->
        when (s) {
            is Geometry.Shape.Polygon -> s.points
            is Geometry.Shape.Box -> listOf(Offset(s.left, s.top), Offset(s.right, s.bottom))
        }
    }
    // The bounds cover only centre shapes, padded by 4. Channel paths outside them are not framed.
    Rect(
        points.minOf { it.x } - 4f, points.minOf { it.y } - 4f,
        points.maxOf { it.x } + 4f, points.maxOf { it.y } + 4f,
    )
}

/** Derived from the bounds above, so the tile can never be the wrong shape. */
val MINI_WIDTH: Dp
    get() = MINI_HEIGHT * (MINI_BOUNDS.width / MINI_BOUNDS.height)

@Composable
fun MiniBodygraph(gates: Map<Int, Set<Side>>, modifier: Modifier = Modifier) {
    // The map is keyed on gates, so MiniGraph and its defined centres are rebuilt only when the
    // map changes.
    val spec = remember(gates) { MiniGraph(gates) }
    Bodygraph(spec, modifier.size(MINI_WIDTH, MINI_HEIGHT))
}

/** Moves the Heart centre slightly off its drawn position; every other centre stays put. */
fun miniShift(center: Center): Offset =
    if (center == Center.HEART) Offset(6f, 5f) else Offset.Zero
