/*
 * Draws the variables cell of a chart with Compose: an arrow mark, three numbered figures and a
 * row of captions for one side. VariableFigures and VariableCaptions both pass three slot lambdas
 * to FigureRow, which emits them in order for Side.DESIGN and reversed for any other side, so
 * captions stay under their figures. Columns line up only if both rows get the same small flag,
 * since caption boxes and figures share one width constant.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.ArrowView
import hd.app.theme.Marks
import hd.app.theme.Palette
import hd.app.theme.centered
import hd.engine.Arrow
import hd.engine.Side

/**
 * The variables cell - arrows, figures and their captions.
 */

private val FIGURE: Dp = 23.dp
/**
 * Used for both the figure size and the caption box width when small is true, so matching rows
 * align column by column.
 */
private val FIGURE_SMALL: Dp = 21.dp

/** Shifts the digit slightly down within its shape. */
private val DIGIT_SHIFT: Dp = 1.5.dp

/** Variable arrow mark, mirrored horizontally when it points left. */
@Composable
fun VariableArrow(a: ArrowView, side: Side) {
    // Every arrow value other than LEFT is drawn unmirrored, pointing right.
    val reversed = a.arrow == Arrow.LEFT
    // The flip is applied in the graphics layer with scaleX -1, so one painter serves both
    // directions and the layout size is unchanged.
    Icon(
        painter = Marks.painter("arrow"),
        contentDescription = if (reversed) "влево" else "вправо",
        modifier = Modifier
            .size(width = 35.dp, height = 15.dp)
            .graphicsLayer { if (reversed) scaleX = -1f },
        tint = Palette.sideIcon(side),
    )
}

/** The three variable figures (colour, tone, base) for one side. */
@Composable
fun VariableFigures(a: ArrowView, side: Side, small: Boolean = false) {
    // Listed as colour, tone, base; FigureRow decides whether that reads left to right.
    FigureRow(
        side = side,
        first = { Figure(a.color, "hexagon", small) },
        second = { Figure(a.tone, "triangle", small) },
        third = { Figure(a.base, "circle", small) },
    )
}

/** Captions matching the figures. */
@Composable
fun VariableCaptions(side: Side, small: Boolean = false) {
    FigureRow(
        side = side,
        first = caption("цвет", small),
        second = caption("тон", small),
        third = caption("база", small),
    )
}

/**
 * Returns a lambda instead of emitting UI, so FigureRow can invoke it inside its Row.
 */
private fun caption(text: String, small: Boolean): @Composable () -> Unit = {
    Box(
        modifier = Modifier.width(if (small) FIGURE_SMALL else FIGURE),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Palette.textMuted, style = centered.copy(fontSize = 9.sp))
    }
}

/** Lays out three cells in a row, reversed unless the side is DESIGN. */
@Composable
private fun FigureRow(
    side: Side,
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
    third: @Composable () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Example: for DESIGN the row reads hexagon, triangle, circle; for any other side it reads
        // circle, triangle, hexagon.
        if (side == Side.DESIGN) {
            first(); second(); third()
        } else {
            third(); second(); first()
        }
    }
}

/** A figure shape with its digit, or a dash when the value is missing. */
@Composable
private fun Figure(value: Int?, shape: String, small: Boolean) {
    val size = if (small) FIGURE_SMALL else FIGURE
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Icon(
            painter = Marks.painter(shape),
            contentDescription = null,
            modifier = Modifier.size(size),
            tint = Palette.centerEmpty,
        )
        // A null value shows a dash over the shape, and the offset moves only the drawn text, not
        // the Box layout.
        Text(
            text = value?.toString() ?: "–",
            modifier = Modifier.offset(y = DIGIT_SHIFT),
            color = Palette.text,
            style = centered.copy(
                fontSize = if (small) 9.sp else 10.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}
