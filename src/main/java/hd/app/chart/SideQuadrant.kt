/*
 * Lays out one side of a chart as a Compose row: a left column of two framed pair cells
 * (Sun/Earth, then the nodes) and a right grid of the other planets in rows of three, ordered by
 * quadrant. Every cell reads its data from ChartView: rows(side) supplies the PlanetRow for each
 * planet, arrows(side) the chevron direction for each pair, and position(planet, side) the colour,
 * tone and base figures. figures builds the coloured text, frame gives all cells the same rounded
 * outline, and BaseBox draws the base with its corner mark. Taps pass the cell's PlanetRow to the
 * caller's callback.
 */
package hd.app.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.ArrowView
import hd.app.data.BaseMatrix
import hd.app.data.ChartView
import hd.app.data.PlanetRow
import hd.app.data.readingSide
import hd.app.theme.Palette
import hd.app.theme.centered
import hd.engine.Arrow
import hd.engine.Planet
import hd.engine.Side

/** Alpha of the figures that follow gate.line. */
private const val PALE = 0.45f
/**
 * Side of the square base box, so each corner-mark arm is 15 × 0.55 = 8.25 dp long.
 */
private val BOX = 15.dp
/**
 * Stroke width of the bold full frame and of the corner mark.
 */
private val BOX_BOLD = 2.dp
/** Length of a corner mark's arms, as a share of the box width. */
private const val BOX_ARM = 0.55f

/**
 * One side of the chart: the Sun/Earth and node pairs with their arrows,
 * beside the remaining planets in rows of three.
 */
@Composable
fun SideQuadrant(
    view: ChartView,
    side: Side,
    onRow: (PlanetRow) -> Unit,
    onCell: (PlanetRow) -> Unit = onRow,
) {
    // getValue throws if view.rows(side) lacks any planet named below, so that list must cover
    // every planet placed in this quadrant.
    val rows = view.rows(side).associateBy { it.planet }
    // Index 0 is taken as the Sun/Earth arrow and index 1 as the nodes arrow, so this list needs
    // at least two entries.
    val arrows = view.arrows(side)
    // IntrinsicSize.Min makes the row as tall as its tallest child, so fillMaxHeight on the left
    // column stretches it to match the grid.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            // Just wide enough for the widest pair cell; the two pairs share the row's height.
            modifier = Modifier.width(IntrinsicSize.Max).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Both pair cells take weight 1f, splitting the column's height equally whatever their
            // content.
            PairCell(
                view, listOf(Planet.SUN, Planet.EARTH).map { rows.getValue(it) },
                arrows[0], onRow, Modifier.weight(1f),
            )
            PairCell(
                view, listOf(Planet.NORTH_NODE, Planet.SOUTH_NODE).map { rows.getValue(it) },
                arrows[1], onRow, Modifier.weight(1f),
            )
        }
        // The grid takes the width left over after the pair column and spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each band is one row; weight 1f gives its three cells equal widths.
            for (band in quadrant(side)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (planet in band)
                        // Grid cells report taps through onCell, while pair cells use onRow;
                        // onCell falls back to onRow when the caller gives none.
                        PlanetCell(view, rows.getValue(planet), onCell, Modifier.weight(1f))
                }
            }
        }
    }
}

/** The remaining planets in rows of three; the Design side reads each row mirrored. */
fun quadrant(side: Side): List<List<Planet>> =
    if (side == Side.DESIGN) listOf(
        listOf(Planet.URANUS, Planet.MERCURY, Planet.MOON),
        listOf(Planet.NEPTUNE, Planet.MARS, Planet.VENUS),
        listOf(Planet.PLUTO, Planet.JUPITER, Planet.SATURN),
    ) else listOf(
        listOf(Planet.MOON, Planet.MERCURY, Planet.URANUS),
        listOf(Planet.VENUS, Planet.MARS, Planet.NEPTUNE),
        listOf(Planet.SATURN, Planet.JUPITER, Planet.PLUTO),
    )

@Composable
private fun PairCell(
    view: ChartView,
    rows: List<PlanetRow>,
    arrow: ArrowView,
    onRow: (PlanetRow) -> Unit,
    modifier: Modifier,
) {
    // first() throws on an empty list; both pairs share one side, so the first row sets the
    // colours for the whole cell.
    val side = rows.first().side
    Row(
        modifier = modifier.fillMaxWidth().frame().padding(start = 6.dp, end = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            for (row in rows) {
                // listOfNotNull below drops whichever of colour, tone and base are null, so no
                // stray dots appear.
                val cell = view.position(row.planet, row.side)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onRow(row) }
                        .padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PlanetGlyph(row, Palette.sideIcon(side))
                    Spacer(Modifier.width(4.dp))
                    Text(
                        // Gate.line, then colour, tone and base where present.
                        text = figures(row, listOfNotNull(cell.color, cell.tone, cell.base)),
                        fontSize = 13.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                    MarkSign(row.mark, Palette.side(side))
                    // The weighted spacer pushes the base box to the right end of the row while
                    // leaving at least 2 dp before it.
                    Spacer(Modifier.weight(1f).widthIn(min = 2.dp))
                    // A row with no base gets no box at all, not an empty one.
                    cell.base?.let {
                        BaseBox(it, BaseMatrix.of(readingSide(row.planet, row.side)), Palette.side(side))
                    }
                }
            }
        }
        // The chevron sits outside the weighted column, so it keeps its 20 dp width at the cell's
        // right edge.
        Icon(
            imageVector = if (arrow.arrow == Arrow.LEFT) Icons.Filled.ChevronLeft
            else Icons.Filled.ChevronRight,
            contentDescription = if (arrow.arrow == Arrow.LEFT) "влево" else "вправо",
            modifier = Modifier.size(20.dp),
            tint = Palette.sideIcon(side),
        )
    }
}

/**
 * The base number in a small box: a faint frame, plus a bold corner mark
 * where the matrix places this base, or a bold full frame when it has no corner.
 */
@Composable
private fun BaseBox(n: Int, matrix: BaseMatrix, color: Color) {
    // Read outside the Canvas block because the draw lambda cannot call composable getters.
    val faint = Palette.faint
    Box(
        modifier = Modifier.size(BOX).semantics { contentDescription = "база $n" },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val hairline = 1.dp.toPx()
            val bold = BOX_BOLD.toPx()
            // A stroke is centred on its path, so insetting by half the hairline keeps the whole
            // line inside the box.
            drawRect(
                color = faint,
                topLeft = Offset(hairline / 2, hairline / 2),
                size = Size(size.width - hairline, size.height - hairline),
                style = Stroke(hairline),
            )
            // A null corner means the matrix gives this base no corner, so a bold full frame is
            // drawn instead.
            val corner = matrix.cornerOf(n)
            val ink = color
            val half = bold / 2
            if (corner == null) {
                drawRect(
                    color = ink, topLeft = Offset(half, half),
                    size = Size(size.width - bold, size.height - bold),
                    style = Stroke(bold),
                )
            } else {
                // Even corners sit on the left and odd ones on the right; corners below 2 sit at
                // the top. So 0 is top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
                val cx = if (corner % 2 == 0) half else size.width - half
                val cy = if (corner < 2) half else size.height - half
                val arm = size.width * BOX_ARM
                val mark = Path().apply {
                    // Each arm runs inward from the corner: for corner 1 the path starts arm below
                    // the top-right point, goes up to it, then goes left by arm.
                    moveTo(cx, cy + if (corner < 2) arm else -arm)
                    lineTo(cx, cy)
                    lineTo(cx + if (corner % 2 == 0) arm else -arm, cy)
                }
                // A butt cap keeps the arms from overrunning the box edge, and a miter join keeps
                // the corner square rather than rounded.
                drawPath(mark, ink, style = Stroke(bold, cap = StrokeCap.Butt, join = StrokeJoin.Miter))
            }
        }
        // Drawn after the Canvas, so the number lies on top of the frame lines.
        Text(
            text = "$n",
            color = color,
            style = centered.copy(fontSize = 9.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

@Composable
private fun PlanetCell(
    view: ChartView,
    row: PlanetRow,
    onRow: (PlanetRow) -> Unit,
    modifier: Modifier,
) {
    val cell = view.position(row.planet, row.side)
    // frame clips before clickable, so the ripple follows the rounded corners; padding after
    // clickable keeps the padded area tappable.
    Box(
        modifier = modifier.frame().clickable { onRow(row) }.padding(vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            PlanetGlyph(row, Palette.sideIcon(row.side))
            // Grid cells show only the colour after gate.line, unlike pair cells, which also show
            // tone and base.
            Text(
                text = figures(row, listOf(cell.color)),
                fontSize = 13.sp,
                softWrap = false,
                maxLines = 1,
            )
        }
        // Aligned to the box's top end, so the mark overlays the centred column instead of taking
        // space in it.
        MarkSign(row.mark, Palette.side(row.side), Modifier.align(Alignment.TopEnd).padding(end = 3.dp))
    }
}

@Composable
fun Modifier.frame(): Modifier {
    val shape = RoundedCornerShape(6.dp)
    // The clip also bounds any content or ripple drawn inside, and the border is drawn on the same
    // shape so the two line up.
    return clip(shape).border(1.dp, Palette.outline, shape)
}

/**
 * Gate.line in the side colour, followed by the remaining figures in a
 * paler shade of it.
 */
@Composable
fun figures(row: PlanetRow, rest: List<Int>): AnnotatedString = buildAnnotatedString {
    // Gate.line gets the full side colour; the rest get the same hue at PALE alpha, so one side's
    // figures always share a hue.
    val ink = Palette.side(row.side)
    withStyle(SpanStyle(color = ink, fontWeight = FontWeight.Medium)) {
        append("${row.gate}.${row.line}")
    }
    withStyle(SpanStyle(color = ink.copy(alpha = PALE))) {
        // Each figure is prefixed with a dot, so an empty list leaves only gate.line.
        for (n in rest) append(".$n")
    }
}
