/*
 * Lays out a two-person chart screen in Compose. A header row places two person colour bars around
 * a mode toggle. Below it, one box stacks the shared bodygraph, an optional summary of connection
 * counts, and up to two planet columns pinned to its left and right edges. The graph gets the
 * width left after two narrow pair columns. A top padding derived from the 16–48 channel path
 * pushes the graph down just far enough that the rows overhanging it stay clear of that path. Gate
 * and number taps all leave through onGate, tagged with the chart they belong to.
 */
package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.bodygraph.Bodygraph
import hd.app.bodygraph.Geometry
import hd.app.data.ChartView
import hd.app.data.CompositeView
import hd.app.data.Mark
import hd.app.data.PairMode
import hd.app.data.PlanetRow
import hd.app.theme.Palette
import hd.app.theme.PlanetIcons
import hd.app.theme.Sizes
import hd.app.theme.centered
import hd.app.theme.glyph
import hd.engine.CHANNELS
import hd.engine.ConnectionKind
import hd.engine.Planet
import hd.engine.Side

/**
 * Margin in graph view units, added twice to the horizontal probe position passed to clearBelow.
 */
private const val CLEARANCE = 4f
/**
 * Row count used to estimate how far a planet column reaches down: PAIR_STEP * PAIR_ROWS = 25 * 13
 * = 325.dp.
 */
private const val PAIR_ROWS = 13
private val CAPTION_TEXT = 10.sp
private val PAIR_NUMBER = 29.dp
private val PAIR_ICON = 14.dp
/**
 * Narrow part of a row is two numbers plus the icon cell, 29 * 2 + 14 + 4 = 76.dp. The graph width
 * subtracts this once per side.
 */
private val PAIR_COLUMN = PAIR_NUMBER * 2f + PAIR_ICON + 4.dp
private val PAIR_STEP = 25.dp
/**
 * Full row width with both mark slots. PAIR_FULL - PAIR_COLUMN (two mark widths) is how far each
 * column overlaps the graph area.
 */
private val PAIR_FULL = PAIR_COLUMN + MARK_WIDTH * 2f
private val SUMMARY_TEXT = 10.sp
private val SUMMARY_LINE = 12.sp
private val BAR_GAP = 4.dp

/** Two-person layout: colour bars with the mode toggle between them, the shared bodygraph, an
 *  optional summary and one planet column per shown person. */
@Composable
fun CompositeLayout(
    view: CompositeView,
    modifier: Modifier = Modifier,
    /** Summary of the relation and the connection counts, drawn over the graph. */
    showSummary: Boolean = true,
    /** Display names above each person's color bar; null = just the color. */
    nameA: String? = null,
    nameB: String? = null,
    onModeChange: (PairMode) -> Unit,
    onGate: (chart: ChartView, gate: Int, line: Int?, planet: Planet?, side: Side?) -> Unit,
) {
    // The content is centred and capped at Sizes.chartMax, so every width below is measured
    // against that cap.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = Sizes.chartMax),
    ) {
        // Person color bars with the mode toggle between them.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Bottom alignment keeps both bars level whether or not a name caption sits above
            // them.
            PersonBar(Palette.personA, view.showsFirst, nameA, Modifier.align(Alignment.Bottom))
            // Equal weights on both spacers keep the toggle centred between the bars.
            Spacer(Modifier.weight(1f))
            // A tap only reports view.mode.next(). Nothing here changes the view, so the caller
            // must supply a new CompositeView to see the change.
            HeadToggle(Palette.personA, view.showsFirst, Palette.personB, view.showsSecond) {
                onModeChange(view.mode.next())
            }
            Spacer(Modifier.weight(1f))
            PersonBar(Palette.personB, view.showsSecond, nameB, Modifier.align(Alignment.Bottom))
        }
        Spacer(Modifier.height(BAR_GAP))

        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // For a 400.dp box this gives 400 - 152 = 248.dp.
            val graphW = maxWidth - PAIR_COLUMN * 2
            val graphH = graphW * 1.7460227f
            // u converts graph view units to dp, so graph coordinates can be compared with row
            // sizes.
            val u = graphW / Geometry.VIEW_W
            // The probe is the left column's right edge, measured from the graph's left edge and
            // turned into view units, plus fixed margins. clearBelow returns the path's y there.
            val cut = clearBelow((PAIR_FULL - PAIR_COLUMN) / u + 24f + CLEARANCE + CLEARANCE)
            // Top padding of the graph so that the planet rows clear it; never negative.
            val padTop = (PAIR_STEP * PAIR_ROWS - u * (cut - 6.4f)).coerceAtLeast(0.dp)
            // The box height includes padTop so the padded graph is not cut off at the bottom.
            Box(Modifier.height(graphH + padTop).fillMaxWidth()) {
                // A graph tap carries only a gate, so the owning chart comes from view.ownerOf,
                // and line, planet and side are passed as null.
                Bodygraph(
                    view,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = padTop)
                        .size(graphW, graphH),
                    onGate = { gate ->
                        onGate(view.ownerOf(gate), gate, null, null, null)
                    },
                )
                // The summary is drawn after the graph, so it lies on top of the graph within the
                // padded area.
                if (showSummary) PairSummary(view, Modifier.align(Alignment.TopCenter))
                // Columns are drawn last and overlap the graph edges. Each one forwards its row's
                // fields together with its own chart.
                if (view.showsFirst) PairColumn(view, view.first, Modifier.align(Alignment.TopStart)) { r ->
                    onGate(view.first, r.gate, r.line, r.planet, r.side)
                }
                if (view.showsSecond) PairColumn(view, view.second, Modifier.align(Alignment.TopEnd)) { r ->
                    onGate(view.second, r.gate, r.line, r.planet, r.side)
                }
            }
        }
    }
}

@Composable
private fun PairSummary(pair: CompositeView, modifier: Modifier) {
    // Starts from the shared centered style but aligns left, with tighter size and line height.
    val style = centered.copy(fontSize = SUMMARY_TEXT, textAlign = TextAlign.Start, lineHeight = SUMMARY_LINE)
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = modifier) {
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(pair.relation) }
                append(" отношения")
            },
            color = Palette.textMuted,
            style = style,
            softWrap = false,
        )
        // One line per connection kind in fixed order. Each carries the three Russian forms that
        // plural() picks from.
        listOf(
            ConnectionKind.ELECTROMAGNETIC to listOf("электромагнит", "электромагнита", "электромагнитов"),
            ConnectionKind.DOMINANCE to listOf("доминирование", "доминирования", "доминирований"),
            ConnectionKind.COMPROMISE to listOf("компромисс", "компромисса", "компромиссов"),
            ConnectionKind.COMPANIONSHIP to listOf("компаньонство", "компаньонства", "компаньонств"),
        ).forEach { (kind, forms) ->
            val n = pair.count(kind)
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("$n") }
                    append(" " + plural(n, forms))
                },
                color = Palette.textMuted,
                style = style,
                softWrap = false,
            )
        }
    }
}

/** Russian plural: 1 — forms[0], 2–4 — forms[1], 5–0 and 11–14 — forms[2]. */
private fun plural(n: Int, forms: List<String>): String {
    // The 11–14 check runs first, so 12 takes forms[2] even though its last digit is 2. Likewise
    // 21 takes forms[0] and 22 takes forms[1]. Negative n gives negative remainders and falls
    // through to forms[2].
    val m100 = n % 100
    val m10 = n % 10
    return when {
        m100 in 11..14 -> forms[2]
        m10 == 1 -> forms[0]
        m10 in 2..4 -> forms[1]
        else -> forms[2]
    }
}

/** The y of the 16–48 channel path at horizontal position [x]; 6.4 when the path never reaches [x]. */
private fun clearBelow(x: Float): Float {
    // Comparing sets matches the channel whichever end is a or b. first throws if no such channel
    // exists.
    val path = Geometry.path(CHANNELS.first { setOf(it.a, it.b) == setOf(16, 48) })
    // Fallback kept when the path is empty, has a single point, or never spans x.
    var end = 6.4f
    val iter = path.iterator()
    if (iter.hasNext()) {
        var p = iter.next()
        while (iter.hasNext()) {
            val q = iter.next()
            // A product ≤ 0 means x lies between the two endpoints, inclusive. Skipping equal x
            // values avoids a division by zero on vertical segments. The first matching segment
            // wins.
            if ((p.x - x) * (q.x - x) <= 0f && p.x != q.x) {
                // Linear interpolation: for p = (0, 10), q = (20, 30) and x = 5, this gives 10 +
                // 20 * 5 / 20 = 15.
                end = p.y + (q.y - p.y) * (x - p.x) / (q.x - p.x)
                break
            }
            p = q
        }
    }
    return end
}

@Composable
private fun PersonBar(color: Color, active: Boolean, name: String?, modifier: Modifier) {
    // Width matches PairColumn, so each bar sits centred over its column.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier.width(PAIR_FULL),
    ) {
        if (name != null) {
            Text(
                text = name,
                color = Palette.faint,
                style = centered.copy(fontSize = CAPTION_TEXT, fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                modifier = Modifier.padding(bottom = 3.dp),
            )
        }
        // The bar is 14 * 2.6 = 36.4.dp wide. A person not shown is dimmed to 30% alpha rather
        // than removed, so the layout does not shift.
        Box(
            Modifier
                .size(width = PAIR_ICON * 2.6f, height = 3.dp)
                .background(color.copy(alpha = if (active) 1f else 0.3f), RoundedCornerShape(2.dp)),
        )
    }
}

@Composable
private fun PairColumn(
    view: CompositeView,
    chart: ChartView,
    modifier: Modifier,
    onClick: (PlanetRow) -> Unit,
) {
    // Design and personality rows are paired by index. zip stops at the shorter list.
    val design = chart.rows(Side.DESIGN)
    val pers = chart.rows(Side.PERSONALITY)
    // In transit mode the second chart's design side is left blank.
    val hide = view.transit && chart === view.second
    // muted is always false here, so rows use the design and personality colours unless a mark
    // supplies its own colour.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = modifier.width(PAIR_FULL)) {
        design.zip(pers).forEach { (d, p) ->
            PairRow(
                d, p,
                view.mark(d, chart),
                view.mark(p, chart),
                muted = false,
                onClick = onClick,
                inactive = hide,
            )
        }
    }
}

@Composable
private fun PairRow(
    d: PlanetRow,
    p: PlanetRow,
    dMark: Pair<Mark, Color?>,
    pMark: Pair<Mark, Color?>,
    muted: Boolean,
    onClick: (PlanetRow) -> Unit,
    inactive: Boolean = false,
) {
    // A mark's own colour, when non-null, overrides these side colours.
    val dc = if (muted) Palette.textMuted else Palette.design
    val pc = if (muted) Palette.textMuted else Palette.personality
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.height(PAIR_STEP),
    ) {
        // Only the design side is blanked. The icon and the personality side still show.
        if (inactive) {
            // Keeps the space of the design mark and number.
            Spacer(Modifier.width(MARK_WIDTH + PAIR_NUMBER))
        } else {
            MarkSign(dMark.first, dMark.second ?: dc, Modifier) // design mark sits on the left
            Number("${d.gate}.${d.line}", color = dc, align = TextAlign.End) { onClick(d) }
        }
        // The cell width PAIR_ICON + 4.dp is the icon part of PAIR_COLUMN. The icon is taken from
        // the design row's planet.
        Box(Modifier.width(PAIR_ICON + 4.dp), contentAlignment = Alignment.Center) {
            val pp = PlanetIcons.painter(d.planet)
            // Planets without a painter fall back to a text glyph.
            if (pp != null) {
                Icon(pp, contentDescription = null, tint = Palette.textMuted, modifier = Modifier.size(PAIR_ICON))
            } else {
                Text(glyph(d.planet), color = Palette.textMuted, fontSize = 12.sp)
            }
        }
        // Design numbers align right and personality numbers align left, so both hug the icon.
        Number("${p.gate}.${p.line}", color = pc, align = TextAlign.Start) { onClick(p) }
        MarkSign(pMark.first, pMark.second ?: pc, Modifier) // personality mark sits on the right
    }
}

@Composable
private fun Number(text: String, color: Color, align: TextAlign, onClick: () -> Unit) {
    // The fixed PAIR_NUMBER width and single unwrapped line keep the columns aligned. The whole
    // cell is the tap target.
    Text(
        text = text,
        maxLines = 1,
        softWrap = false,
        textAlign = align,
        color = color,
        style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium),
        modifier = Modifier.width(PAIR_NUMBER).clickable(onClick = onClick),
    )
}
