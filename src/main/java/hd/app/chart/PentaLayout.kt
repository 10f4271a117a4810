/*
 * Draws a penta chart in Compose. It shows a title chosen by the penta's functional flag, then one
 * column listing each person's gates next to another listing the missing gates and the
 * defined-center count, then a row of channel columns. PentaLayout builds the header and passes
 * the view to Columns. Columns pairs throat channels with the remaining channels by column order
 * and stacks a Plate, two Bars and a Plate for each channel. A person's list index feeds both
 * personColor and the view lookups, so the square beside a name matches that person's slots in the
 * bars.
 */
package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.PentaView
import hd.app.theme.Palette
import hd.app.theme.Sizes
import hd.app.theme.centered
import hd.engine.PENTA_CHANNELS

/**
 * Side of the colour square before each name; the gate line under a name is indented by this plus
 * SQUARE_GAP so it starts under the name text.
 */
private val SQUARE = 10.dp

/**
 * Space between a person's square and their name.
 */
private val SQUARE_GAP = 6.dp

/** Gap between the channel columns. */
private val COLUMN_GAP = 8.dp

/** Gap between the cells of one column; [MIDDLE_GAP] separates its two channels. */
private val GAP = 1.dp
private val MIDDLE_GAP = 8.dp

/**
 * Fixed height of every gate bar, so all columns line up.
 */
private val BAR_HEIGHT = 56.dp

/**
 * Starting plate font size in sp; it also sets the plate height.
 */
private const val PLATE_FONT = 11f

/** Smallest font size a plate name shrinks to. */
private const val PLATE_FONT_MIN = 8f

/** Upper gates of the channels that open each column pair. */
private val THROAT_GATES = setOf(31, 8, 33)

/**
 * Penta chart: a title, the people with their gates, the missing gates and
 * the defined-center count, and the channel columns below.
 */
@Composable
fun PentaLayout(view: PentaView, names: List<String>, modifier: Modifier = Modifier) {
    // Centered and capped at the chart's maximum width.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentWidth(Alignment.CenterHorizontally)
            .widthIn(max = Sizes.chartMax),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The title text depends only on isFunctional.
        Text(
            text = if (view.penta.isFunctional) "Функциональная пента" else "Дисфункциональная пента",
            modifier = Modifier.fillMaxWidth(),
            color = Palette.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Row(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The list index, not the name, is what gatesOf and personColor receive, so the
                // order of names decides which gates and colour each name shows.
                names.forEachIndexed { index, name ->
                    val gates = view.gatesOf(index)
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(SQUARE).background(personColor(index)))
                            Text(
                                text = name,
                                modifier = Modifier.padding(start = SQUARE_GAP),
                                color = Palette.text,
                                style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold),
                            )
                        }
                        // A person with no gates shows a dash, so the row keeps its height.
                        Text(
                            text = if (gates.isEmpty()) "—" else gates.joinToString(", "),
                            modifier = Modifier.padding(start = SQUARE + SQUARE_GAP),
                            color = Palette.text,
                            style = centered.copy(fontSize = 12.sp),
                        )
                    }
                }
            }
            // With no missing gates, the heading changes wording and the list line below is left
            // out.
            val missing = view.penta.missingGates
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = if (missing.isEmpty()) "Пробелов нет" else "Пробелы",
                    color = Palette.text,
                    style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold),
                )
                if (missing.isNotEmpty()) {
                    Text(
                        text = missing.joinToString(", "),
                        color = Palette.text,
                        style = centered.copy(fontSize = 12.sp),
                    )
                }
                // Counted from the definition's defined centers; the line below shows defined and
                // undefined out of nine, so 5 defined prints "5-4".
                val defined = view.penta.definition.definedCenters.size
                Text(
                    text = "Центры",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Palette.text,
                    style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold),
                )
                Text(
                    text = "$defined-${9 - defined}",
                    color = Palette.text,
                    style = centered.copy(fontSize = 12.sp),
                )
            }
        }
        Columns(view)
    }
}

/**
 * Every bar has exactly this many slots; Bar reads colours only at indexes 0 to 4, so holders past
 * the fifth get no slot.
 */
private const val MAX_PEOPLE = 5

/** People cycle through the palette's colours, drawn at 70% alpha. */
private fun personColor(member: Int) = Palette.pentaPeople[member % Palette.pentaPeople.size].copy(alpha = 0.7f)

@Composable
private fun Columns(view: PentaView) {
    // Channels whose upper gate is a throat gate; these are drawn on top in each column.
    val sequence = PENTA_CHANNELS.filter { it.upper in THROAT_GATES }.sortedBy { it.column }
    // All other channels, drawn below. zip stops at the shorter list, so any channel without a
    // partner at the same sorted position is not drawn.
    val mirror = PENTA_CHANNELS.filter { it.upper !in THROAT_GATES }.sortedBy { it.column }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(COLUMN_GAP),
    ) {
        // Throat-gate channels and the rest, each sorted by column, paired by index.
        for ((left, right) in sequence.zip(mirror)) {
            // Columns share the width equally through weight(1f).
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(GAP)) {
                for ((index, channel) in listOf(left, right).withIndex()) {
                    // spacedBy adds GAP on both sides of this spacer, so subtracting two GAPs
                    // makes the visible break exactly MIDDLE_GAP (8dp) between the two channels.
                    if (index > 0) Spacer(Modifier.height(MIDDLE_GAP - GAP * 2))
                    // Each channel reads plate, upper bar, lower bar, plate from top to bottom; a
                    // gate with no plate name gets an empty plate.
                    Plate(view.plate(channel.upper).orEmpty())
                    // Holder indexes become colours with the same mapping as the name squares.
                    Bar(channel.upper, view.holdersOf(channel.upper).map { personColor(it) })
                    Bar(channel.lower, view.holdersOf(channel.lower).map { personColor(it) })
                    Plate(view.plate(channel.lower).orEmpty())
                }
            }
        }
    }
}

/** A gate name that shrinks from [PLATE_FONT] toward [PLATE_FONT_MIN] to fit
 *  its width on one line. */
@Composable
private fun Plate(name: String) {
    val measurer = rememberTextMeasurer()
    val style = centered.copy(fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .background(Palette.pentaPlate)
            .padding(horizontal = 2.dp, vertical = 5.dp),
    ) {
        // Available width in pixels, already reduced by the horizontal padding.
        val maxWidthPx = constraints.maxWidth
        // Cached by name, width and style.
        val fontSize = remember(name, maxWidthPx, style) {
            // Steps down by 0.5 sp until the one-line width fits. For example, 11 needs at most
            // six steps to reach 8. At PLATE_FONT_MIN the loop stops even if the name is still too
            // wide.
            var size = PLATE_FONT
            while (size > PLATE_FONT_MIN &&
                measurer.measure(name, style.copy(fontSize = size.sp), softWrap = false, maxLines = 1).size.width > maxWidthPx
            ) size -= 0.5f
            size
        }
        // Height at the full size, so a shrunk name keeps the plate's height.
        val height = remember(style) {
            // Measured at PLATE_FONT, so every plate keeps the height of full-size text whatever
            // size it is drawn at.
            measurer.measure(name, style.copy(fontSize = PLATE_FONT.sp), softWrap = false, maxLines = 1).size.height
        }
        // The shrunk text is centred inside the full-size height.
        Box(
            Modifier.fillMaxWidth().height(with(LocalDensity.current) { height.toDp() }),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = name,
                modifier = Modifier.fillMaxWidth(),
                color = Palette.gateText,
                softWrap = false,
                maxLines = 1,
                style = style.copy(fontSize = fontSize.sp),
            )
        }
    }
}

@Composable
private fun Bar(gate: Int, colors: List<Color>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(BAR_HEIGHT),
        horizontalArrangement = Arrangement.spacedBy(GAP),
    ) {
        // Slots are filled left to right: slot i takes the i-th holder's colour and shows the gate
        // number. Slots beyond the holder count keep the empty colour and show no text.
        for (i in 0 until MAX_PEOPLE) {
            val color = colors.getOrNull(i)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(color ?: Palette.centerEmpty, SLOT_SHAPE),
                contentAlignment = Alignment.Center,
            ) {
                if (color != null) {
                    Text(
                        text = gate.toString(),
                        color = Palette.gateText,
                        softWrap = false,
                        maxLines = 1,
                        style = centered.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
                    )
                }
            }
        }
    }
}

/**
 * Corner shape shared by every bar slot.
 */
private val SLOT_SHAPE = RoundedCornerShape(4.dp)
