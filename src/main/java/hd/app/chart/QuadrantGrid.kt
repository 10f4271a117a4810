/*
 * Lays out grid items three to a row and builds a one-line text description of a gate. Each cell
 * shows a title, a planet glyph with figures and an optional mark sign. Below that it shows either
 * a caption or a row of per-gate bond symbols. A cell is selected when its key equals
 * `selectedKey`, and a tap reports the key through `onCell`, so the caller owns the selection
 * state.
 */
package hd.app.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Bond
import hd.app.data.Mark
import hd.app.theme.Palette
import hd.app.theme.centered
import hd.engine.Center
import hd.engine.GateState
import hd.engine.Names
import hd.engine.Side

private val GAP = 4.dp

private const val DIM_ALPHA = 0.4f

@Composable
fun QuadrantGrid(
    items: List<GridItem>,
    selectedKey: String?,
    onCell: (String) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(GAP),
        horizontalAlignment = Alignment.Start,
    ) {
        // `chunked(3)` leaves a last row of one or two items when the count is not a multiple of
        // three. Because each cell is weighted, those cells share the row's width and come out
        // wider; for example, 7 items give rows of 3, 3 and 1.
        items.chunked(3).forEach { trio ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(GAP),
                verticalAlignment = Alignment.Top,
            ) {
                trio.forEach { item ->
                    GridCell(
                        item = item,
                        selected = item.key == selectedKey,
                        onClick = { onCell(item.key) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun GridCell(item: GridItem, selected: Boolean, onClick: () -> Unit, modifier: Modifier) {
    val side = item.row.side
    val shape = RoundedCornerShape(6.dp)
    Box(
        modifier = modifier
            .frame()
            .then(if (selected) Modifier.border(1.5.dp, Palette.side(side), shape) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .alpha(if (item.dim) DIM_ALPHA else 1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(item.title, color = Palette.text, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically) {
                PlanetGlyph(item.row, Palette.sideIcon(side))
                Spacer(Modifier.width(3.dp))
                // `listOfNotNull` turns a missing colour into an empty list rather than a list
                // holding null.
                Text(figures(item.row, listOfNotNull(item.color)), fontSize = 13.sp, maxLines = 1)
                if (item.row.mark != Mark.NONE) MarkSign(item.row.mark, Palette.side(side))
            }
            // A non-null caption replaces the bond row entirely, so `marks` are drawn only when
            // there is no caption.
            item.caption?.let { Text(it, color = Palette.side(side), fontSize = 10.sp, maxLines = 1) }
                ?: Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    item.marks.forEach { (gate, bond) -> BondMark(gate, bond, side) }
                }
        }
    }
}

// Связь — только символ: резонанс залит, гармония кольцо, диссонанс точка.
@Composable
private fun BondMark(gate: String, bond: Bond, side: Side) {
    val color = Palette.side(side)
    val muted = Palette.faint
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            gate,
            color = if (bond.linked) Palette.text else Palette.textMuted,
            style = centered.copy(fontSize = 10.sp),
        )
        // On the 8 dp canvas, `r` is 4 dp.
        Canvas(Modifier.size(8.dp)) {
            val r = size.minDimension / 2
            when (bond) {
                Bond.RESONANCE -> drawCircle(color, radius = r)
                // Insetting the radius by 0.6 dp, half the 1.2 dp stroke, keeps the ring's outer
                // edge inside the canvas.
                Bond.HARMONY -> drawCircle(color, radius = r - 0.6.dp.toPx(), style = Stroke(1.2.dp.toPx()))
                // The dissonance dot has a fixed 1.5 dp radius and uses the faint colour whatever
                // the side.
                Bond.DISSONANCE -> drawCircle(muted, radius = 1.5.dp.toPx())
            }
        }
    }
}

fun gateWords(gate: Int, line: Int, center: Center, state: GateState): String {
    // Any state other than the two named ones falls through to the open-centre text.
    val status = when (state) {
        GateState.IN_CHANNEL -> "центр определён, ворота в канале"
        GateState.HANGING -> "центр определён, ворота висящие"
        else -> "центр открыт, ворота спящие"
    }
    return "Ворота $gate.$line · ${Names.of(center)} · $status"
}
