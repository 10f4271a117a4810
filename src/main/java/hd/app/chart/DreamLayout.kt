/*
 * Lays out the dream chart: a bodygraph drawn between two fixed-width side columns, with the three
 * dream areas' activations placed beside it. The graph's width is whatever remains after the two
 * columns, and its height scales from that width. The left column stacks the Light Field and Demon
 * Realm, and the right column holds the Earth Plane. Each area lists its activations as rows of
 * gate.line text and a planet icon, mirrored so the planet sits nearest the bodygraph.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import hd.app.bodygraph.Bodygraph
import hd.app.data.DreamView
import hd.app.theme.Palette
import hd.app.theme.PlanetIcons
import hd.app.theme.Sizes
import hd.app.theme.centered
import hd.app.theme.glyph
import hd.engine.Activation
import hd.engine.DreamArea

/**
 * Fixed height of one activation row, so rows in different areas line up at a steady pitch.
 */
private val AREA_ROW = 25.dp
/**
 * Vertical gap between the two areas stacked in the left column.
 */
private val AREA_GAP = 14.dp

/**
 * Макет раскладки «сны»: три области (Поле Света и Царство Демонов — слева,
 * Земной план — справа) вокруг бодиграфа.
 */
@Composable
fun DreamLayout(view: DreamView, modifier: Modifier = Modifier) {
    // wrapContentWidth comes before widthIn, so once the width is capped at Sizes.chartMax the
    // whole chart stays centred in wider space.
    Column(
        modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = Sizes.chartMax),
        verticalArrangement = Arrangement.Top,
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // For example, with a maxWidth of 400dp and a column of 80dp, the graph gets 240dp.
            val graphWidth = maxWidth - Sizes.column * 2
            // Continuing the example, a 240dp width gives a height of about 419dp.
            val graphHeight = 1.7460227f * graphWidth   // пропорции бодиграфа
            // The row takes the graph's height, so both side columns share the bodygraph's
            // vertical extent.
            Row(Modifier.height(graphHeight), verticalAlignment = Alignment.Top) {
                // getValue throws if an area is missing from byArea, so all three areas must be
                // present as keys.
                val areas = view.dream.definition.byArea
                Column(
                    Modifier.width(Sizes.column),
                    verticalArrangement = Arrangement.spacedBy(AREA_GAP),
                ) {
                    // mirrored = true right-aligns the rows, so the left areas hug the bodygraph.
                    Area("Поле Света", areas.getValue(DreamArea.LIGHT_FIELD), mirrored = true)
                    Area("Царство Демонов", areas.getValue(DreamArea.DEMON_REALM), mirrored = true)
                }
                Bodygraph(view, Modifier.size(graphWidth, graphHeight))
                Column(Modifier.width(Sizes.column), verticalArrangement = Arrangement.Top) {
                    Area("Земной план", areas.getValue(DreamArea.EARTH_PLANE), mirrored = false)
                }
            }
        }
    }
}

/**
 * Область с активациями: строки прижаты к бодиграфу (у левых областей — вправо,
 * у правой — влево), заголовок — к внешнему краю колонки.
 */
@Composable
private fun Area(title: String, activations: List<Activation>, mirrored: Boolean) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (mirrored) Alignment.End else Alignment.Start,
    ) {
        // Заголовок кладётся самой колонкой — слева (mirrored, левые области) или справа (правая область).
        Text(
            title,
            color = Palette.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier
                .align(if (mirrored) Alignment.Start else Alignment.End)
                .wrapContentWidth(if (mirrored) Alignment.Start else Alignment.End, unbounded = true)
                .padding(bottom = 4.dp),
        )
        // An empty area shows a muted dash, and the loop below then adds no rows.
        if (activations.isEmpty()) Text("—", color = Palette.textMuted, fontSize = 13.sp)
        for (a in activations) {
            Row(Modifier.height(AREA_ROW), verticalAlignment = Alignment.CenterVertically) {
                // Gate and planet are kept as lambdas so the row can emit them in either order.
                val gate: @Composable () -> Unit = {
                    Text("${a.gate}.${a.line}", color = Palette.side(a.side),
                        style = centered.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium))
                }
                // When no painter exists for the planet, a text glyph in the same tint is shown
                // instead.
                val planet: @Composable () -> Unit = {
                    val icon = PlanetIcons.painter(a.planet)
                    if (icon != null) Icon(icon, null, Modifier.size(Sizes.glyph), tint = Palette.sideIcon(a.side))
                    else Text(glyph(a.planet), color = Palette.sideIcon(a.side), fontSize = 14.sp)
                }
                // In either order the planet ends up on the side nearest the bodygraph.
                if (mirrored) { gate(); Spacer(Modifier.width(4.dp)); planet() }
                else { planet(); Spacer(Modifier.width(4.dp)); gate() }
            }
        }
    }
}
