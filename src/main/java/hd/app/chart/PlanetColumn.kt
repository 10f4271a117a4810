package hd.app.chart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.ChartView
import hd.app.data.Mark
import hd.app.data.PlanetRow
import hd.app.theme.Marks
import hd.app.theme.Palette
import hd.app.theme.PlanetIcons
import hd.app.theme.Sizes
import hd.app.theme.centered
import hd.app.theme.glyph
import hd.engine.Side

import kotlin.math.roundToInt

// Digit cap-height: the fraction of the text size between the baseline and digit top.
private const val DIGIT_HEIGHT = 0.7f

/** Rows marked by the selection predicate are drawn at this opacity. */
private const val FADED_ALPHA = 0.25f

/** Height of one planet row. */
val PLANET_ROW = 25.dp

private val ROW_STEP = PLANET_ROW

private val NUMBER_SIZE = 13.sp
val MARK_WIDTH = 11.dp
/**
 * 11 × 0.9 − 2 = 7.9dp for the arrows and 10dp for the star, so both fit inside the 11dp mark box.
 */
private val ARROW_SIZE = MARK_WIDTH * 0.9f - 2.dp
private val STAR_SIZE = MARK_WIDTH - 1.dp

/** Planet list for one [side] of [view]; [includeChiron] adds the Chiron line; [onRow]—a line tap. */
@Composable
fun PlanetColumn(
    view: ChartView,
    side: Side,
    modifier: Modifier = Modifier,
    includeChiron: Boolean = true,
    onRow: (PlanetRow) -> Unit = {},
) = PlanetColumn(
    view.rows(side),
    view.chiron(side).takeIf { includeChiron },
    modifier,
    onRow = onRow,
)

/** Planet rows top to bottom; rows for which [selected] is true are faded; [onRow]—a line tap. */
@Composable
fun PlanetColumn(
    rows: List<PlanetRow>,
    chiron: PlanetRow?,
    modifier: Modifier = Modifier,
    selected: (PlanetRow) -> Boolean = { false },
    onRow: (PlanetRow) -> Unit = {},
) {
    Column(modifier = modifier.width(Sizes.column), verticalArrangement = Arrangement.Top) {
        // The predicate is evaluated once per row on each recomposition.
        rows.forEach { PlanetLine(it, onRow, muted = false, faded = selected(it)) }
        // Chiron comes last, drawn in the muted colour.
        chiron?.let { PlanetLine(it, onRow, muted = true, faded = selected(it)) }
    }
}

/** One fixed-height row; [faded] rows are drawn at [FADED_ALPHA]. */
@Composable
private fun PlanetLine(row: PlanetRow, onRow: (PlanetRow) -> Unit, muted: Boolean, faded: Boolean) {
    // The fixed height keeps every row on the same step whatever its content. Alpha only changes
    // drawing, so faded rows still report taps.
    Box(
        modifier = Modifier.height(ROW_STEP).alpha(if (faded) FADED_ALPHA else 1f),
        contentAlignment = Alignment.Center,
    ) {
        PlanetRowItem(row, onRow, muted)
    }
}

/** One gate.line row—the number, its exaltation/detriment mark and the planet glyph. [muted] draws
 *  it all in the muted text colour. */
@Composable
fun PlanetRowItem(row: PlanetRow, onRow: (PlanetRow) -> Unit, muted: Boolean = false) {
    // Number and mark in the side hue, the planet in its icon shade.
    val numClr = if (muted) Palette.textMuted else Palette.side(row.side)
    val planetClr = if (muted) Palette.textMuted else Palette.sideIcon(row.side)
    val design = row.side == Side.DESIGN
    // Design rows start with the number, personality rows mirror them.
    val arr = if (design) Arrangement.Start else Arrangement.End
    // Half the digit height above the baseline: the number aligns by the middle of its digits.
    val density = LocalDensity.current
    // Alignment lines are whole pixels, hence the rounding. For example, 13sp at 2 px per sp is
    // 26px; 26 × 0.7 / 2 = 9.1, giving 9px above the baseline.
    val capAscent = with(density) { (NUMBER_SIZE.toPx() * DIGIT_HEIGHT / 2).roundToInt() }
    Row(
        Modifier
            .fillMaxWidth()
            // Tapping anywhere on the row reports it.
            .clickable { onRow(row) }
            .padding(vertical = 1.dp),
        horizontalArrangement = arr,
        verticalAlignment = Alignment.Top,
    ) {
        // Both the number Row and its Text align by the first baseline raised by capAscent, i.e.
        // the middle of the digits. The mark and glyph align by their own vertical centre, so all
        // three share one horizontal line.
        val textEdge = Modifier.alignBy { it[FirstBaseline] - capAscent }

        val number = @Composable {
            Row(
                textEdge.width(Sizes.number),
                horizontalArrangement = if (design) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                val text = @Composable {
                    Text(
                        "${row.gate}.${row.line}", textEdge, color = numClr,
                        fontSize = NUMBER_SIZE, fontWeight = FontWeight.Medium,
                        softWrap = false, maxLines = 1,
                    )
                }
                val mark = @Composable {
                    // The mark's centre meets the middle of the digits.
                    MarkSign(row.mark, numClr, Modifier.alignBy { it.measuredHeight / 2 })
                }
                // The weighted spacer takes the leftover width of Sizes.number, pushing the mark
                // to the outer edge and the text to the inner edge.
                val fill = @Composable { Spacer(Modifier.weight(1f)) }

                // The mark sits on the outer side of the number.
                if (design) {
                    mark()
                    fill()
                    text()
                } else {
                    text()
                    fill()
                    mark()
                }
            }
        }

        val icon = @Composable {
            PlanetGlyph(row, planetClr, Modifier.alignBy { it.measuredHeight / 2 })
        }

        val gap = @Composable { Spacer(Modifier.width(4.dp)) }

        // The personality order is the design order reversed, so the two sides mirror each other.
        if (design) {
            number()
            gap()
            icon()
        } else {
            icon()
            gap()
            number()
        }
    }
}

/** One planet—glyph or fallback text—inside its fixed-size slot. */
@Composable
fun PlanetGlyph(row: PlanetRow, color: Color, modifier: Modifier = Modifier) = Box(
    modifier.size(Sizes.glyph), contentAlignment = Alignment.Center,
) {
    val icon = PlanetIcons.painter(row.planet)
    // Planets without a painter fall back to a text glyph in the same slot.
    if (icon != null) {
        Icon(icon, null, Modifier.size(Sizes.glyph), tint = color)
    } else {
        Text(glyph(row.planet), color = color, style = centered.copy(fontSize = 15.sp))
    }
}

/** The exaltation/detriment marker, or an empty slot of the same width when there is no mark. */
@Composable
fun MarkSign(
    mark: Mark,
    numClr: Color,
    modifier: Modifier = Modifier,
) {
    val what = when (mark) {
        Mark.NONE -> {
            // NONE still takes MARK_WIDTH so numbers line up with marked rows, and the return
            // skips the icon Box.
            Spacer(modifier.width(MARK_WIDTH))
            return
        }
        Mark.EXALTATION -> "exaltation"
        Mark.DETRIMENT -> "detriment"
        Mark.BOTH -> "both"
    }
    // The combined mark is drawn larger than the single arrows.
    val markSize = if (mark == Mark.BOTH) STAR_SIZE else ARROW_SIZE
    Box(modifier.size(MARK_WIDTH), contentAlignment = Alignment.Center) {
        Icon(Marks.painter(what), null, Modifier.size(markSize), tint = numClr)
    }
}
