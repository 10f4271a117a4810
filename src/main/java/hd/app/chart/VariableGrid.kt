/*
 * Lays out a 4×4 grid where each row is a two-bit index built from the design side's arrows and
 * each column the same index for the personality side, with the first arrow read as the high bit.
 * VariableGrid sorts people into cells by that index pair and hands each cell its list of colors
 * to Cell. Cell stacks a background of equal-width color stripes under a title and two columns of
 * arrow icons. cellOf and code must agree on bit order, because cellOf builds the key and code
 * turns it back into the "D.."/"P.." labels. VariableShareGrid reuses the same layout and labels,
 * showing a percentage for each cell looked up by its label.
 */
package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.ChartView
import hd.app.screens.Formats
import hd.app.theme.Marks
import hd.app.theme.Palette
import hd.app.theme.centered
import hd.engine.Arrow
import hd.engine.Side
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

private val ARROW_W = 30.dp
private val ARROW_H = 11.dp
private val GAP = 1.dp // зазор между клетками
private val PAD = 6.dp
private const val PALE_ARROW = 0.30f // бледный тон стрелок в пустой клетке

@Composable
fun VariableGrid(people: List<Pair<ChartView, Color>>, modifier: Modifier = Modifier) {
    // The key is (design index, personality index). People in the same cell keep their input
    // order, so two people in cell (2, 1) give that cell two colors drawn left to right.
    val cells = people.groupBy { it.first.cellOf() }.mapValues { it.value.map { v -> v.second } }
    // one picture for the whole grid
    Column(
        modifier.fillMaxWidth().then(Modifier.picture("grid") {
            // Only occupied cells are listed, each as [d, p, [color hex...]]. Empty cells are
            // implied by the "empty" color.
            putJsonArray("cells") {
                for ((cell, colors) in cells)
                    addJsonArray { add(cell.first); add(cell.second); addJsonArray { colors.forEach { add(it.hex()) } } }
            }
            // Colors go out as hex strings, and the pale alpha is sent too, so the picture carries
            // the same values the composables use.
            put("d", Palette.design.hex())
            put("p", Palette.personality.hex())
            put("empty", Palette.centerEmpty.hex())
            put("pale", PALE_ARROW)
        }),
        verticalArrangement = Arrangement.spacedBy(GAP),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only keys with both parts in 0..3 are drawn, which fits two arrows per side. Any other
        // entries in cells are never shown.
        for (d in 0..3) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GAP),
                verticalAlignment = Alignment.Top,
            ) {
                for (p in 0..3) {
                    // A missing key yields an empty list, which Cell treats as an unoccupied cell.
                    val colors = cells[d to p].orEmpty()
                    Cell(d, p, colors, Modifier.weight(1f))
                }
            }
        }
    }
}

// стрелки стороны как двоичное число: RIGHT = 1, первая стрелка - старший бит
private fun ChartView.cellOf(): Pair<Int, Int> {
    // Each RIGHT shifts in a 1 and any other arrow a 0. [LEFT, RIGHT] gives 0*2+0 = 0, then 0*2+1
    // = 1; [RIGHT, LEFT] gives 2; no arrows gives 0.
    fun index(side: Side): Int =
        arrows(side).fold(0) { acc, a -> acc * 2 + if (a.arrow == Arrow.RIGHT) 1 else 0 }
    return index(Side.DESIGN) to index(Side.PERSONALITY)
}

@Composable
private fun Cell(d: Int, p: Int, colors: List<Color>, modifier: Modifier) {
    val occupied = colors.isNotEmpty()
    // IntrinsicSize.Min makes the Box as tall as the title-and-arrows column. The fillMaxSize
    // backgrounds have no intrinsic height of their own, so they stretch to that height.
    Box(modifier.height(IntrinsicSize.Min), contentAlignment = Alignment.TopStart) {
        // высота по содержимому (подпись + стрелки + паддинги)
        if (!occupied) {
            Box(Modifier.fillMaxSize().background(Palette.centerEmpty))
        } else {
            // цвета делят клетку по ширине поровну
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) { colors.forEach { c -> Box(Modifier.weight(1f).fillMaxHeight().background(c)) } }
        }
        // Declared after the background, so it is drawn over the color stripes.
        Column(
            Modifier.fillMaxWidth().padding(vertical = PAD),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CellTitle(d, p, occupied)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                ArrowPair(d, Side.DESIGN, !occupied)
                ArrowPair(p, Side.PERSONALITY, !occupied)
            }
        }
    }
}

// центрированная подпись: D-код цветом дизайна, P-код цветом текста
@Composable
private fun CellTitle(d: Int, p: Int, occupied: Boolean) {
    // An unoccupied cell dims the D-code to 30% alpha, the same value as PALE_ARROW, and the rest
    // of the title switches to the muted text color.
    val designTint = Palette.design.copy(alpha = if (occupied) 1f else 0.30f)
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = designTint)) { append(code("D", d)) }
        append(" · ${code("P", p)}")
    }
    Text(
        text,
        color = if (occupied) Palette.text else Palette.textMuted,
        style = centered.copy(fontSize = 9.sp, fontWeight = FontWeight.SemiBold),
    )
}

// code("D", 2) = "DRL"
private fun code(side: String, index: Int): String =
    side + listOf(index shr 1, index and 1).joinToString("") { if (it == 0) "L" else "R" }

@Composable
private fun ArrowPair(index: Int, side: Side, empty: Boolean) {
    val base = Palette.side(side)
    // Empty cells use PALE_ARROW, so their arrows fade as much as their title.
    val tint = if (empty) base.copy(alpha = PALE_ARROW) else base
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The high bit is the top arrow, matching cellOf, where the first arrow becomes the high
        // bit. Index 2 draws right over left.
        for (bit in listOf(index shr 1, index and 1)) { // верх = 1-я, низ = 2-я
            // One painter serves both directions: it is drawn as-is for a 1 bit and mirrored with
            // scaleX = -1 for a 0 bit.
            val right = bit == 1
            Icon(
                painter = Marks.painter("arrow"),
                contentDescription = if (right) "вправо" else "влево",
                modifier = Modifier
                    .size(ARROW_W, ARROW_H)
                    .graphicsLayer { if (!right) scaleX = -1f },
                tint = tint,
            )
        }
    }
}

// доля каждой из 16 клеток в процентах
@Composable
fun VariableShareGrid(share: (String) -> Float, modifier: Modifier = Modifier) {
    // Same rows, columns and gaps as VariableGrid, but every cell uses the empty background and a
    // full-strength title.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(GAP), horizontalAlignment = Alignment.Start) {
        for (d in 0..3) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GAP), verticalAlignment = Alignment.Top) {
                for (p in 0..3) {
                    Column(
                        Modifier
                            .weight(1f)
                            .background(Palette.centerEmpty)
                            .padding(vertical = PAD),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CellTitle(d, p, occupied = true)
                        // share is looked up by the two labels joined with one space, e.g. "DRL
                        // PLR" for d = 2, p = 1. The result is treated as a fraction, so 0.0625
                        // prints as 6.25 % with Formats.ru's separator.
                        Text(
                            "%.2f %%".format(Formats.ru, share(code("D", d) + " " + code("P", p)) * 100),
                            color = Palette.text,
                            style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }
        }
    }
}
