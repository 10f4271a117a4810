/*
 * Renders a bordered card that sorts saved charts by the fractal level recorded for them in a map
 * of marks keyed by chart id. While the map is null a waiting line is shown. Otherwise the charts
 * are filtered into four fixed levels, and each level that has members becomes a labelled row of
 * clickable chips that pass the chosen chart to the callback. A legend closes the card.
 */
package hd.app.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.FractalLevel
import hd.app.data.FractalMark
import hd.app.data.SavedChart
import hd.app.theme.Palette
import hd.engine.Side

// Fractal groups section: lists the saved charts under each fractal level.
@Composable
private fun FractalGroups(
    charts: List<SavedChart>,
    marks: Map<String, FractalMark>?,
    onPicked: (SavedChart) -> Unit,
) {
    // Accent colour for the chip borders, drawn at half alpha below.
    val accent = Palette.side(Side.PERSONALITY)
    // One shape is shared by the card border and by each chip's clip and border, so a chip's click
    // area matches its outline.
    val shape = RoundedCornerShape(6.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .border(1.dp, Palette.outline, shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Ваши фракталы среди этих карт", color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Null means the marks are not ready yet; an empty map instead falls through to the "no
        // fractals" message.
        if (marks == null) {
            Text("Считаю…", color = Palette.textMuted, fontSize = 13.sp)
        } else {
            // This list fixes the display order, and a level missing from it is never shown even
            // if charts carry it.
            val order = listOf(
                FractalLevel.FULL to "Полный фрактал",
                FractalLevel.BOTH to "Тело и ум",
                FractalLevel.BODY to "Узнаёт тело",
                FractalLevel.MIND to "Слышит ум",
            )
            // A chart with no mark, or with a mark at a level outside the list, lands in no group;
            // since a mark has one level, a chart appears in at most one group.
            val groups = order.map { (lvl, label) -> Triple(lvl, label, charts.filter { marks[it.id]?.level == lvl }) }
            // When every group is empty, only the hint and the legend are shown.
            val any = groups.any { it.third.isNotEmpty() }
            if (!any) {
                Text(
                    "Среди этих карт фракталов пока нет. Добавьте карты близких — и здесь появится, кто из них ваш.",
                    color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
                )
            }
            // The label return skips only this level, not the rest of the loop.
            groups.forEach { (lvl, label, members) ->
                if (members.isEmpty()) return@forEach
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("$label · ${members.size}", color = Palette.textMuted, fontSize = 12.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A level shows at most 12 chips; 15 members give 12 chips plus a line
                        // counting the remaining 3.
                        members.take(12).forEach { sc ->
                            val mark = marks.getValue(sc.id)
                            // Only BODY and MIND take a direction from the mark's own field; FULL
                            // and BOTH get null, and so does a null field, which leaves the name
                            // without a suffix.
                            val w = when (lvl) { FractalLevel.BODY -> mark.body; FractalLevel.MIND -> mark.mind; else -> null }
                            Text(
                                "${sc.name}${w?.let { " ${arrow(it)}" } ?: ""}",
                                fontSize = 13.sp, color = Palette.text,
                                modifier = Modifier
                                    .clip(shape)
                                    .border(1.dp, accent.copy(alpha = 0.5f), shape)
                                    .clickable { onPicked(sc) }
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                            )
                        }
                        if (members.size > 12) {
                            Text("и ещё ${members.size - 12}", color = Palette.textMuted, fontSize = 12.sp,
                                modifier = Modifier.padding(vertical = 4.dp))
                        }
                    }
                }
            }
            // The legend appears whenever marks are loaded, even when no group has members.
            Text(
                "→ вы узнаёте человека, ← он вас, ↔ взаимно. Это не оценка, подходит ли человек, — а то, узнаёте ли вы друг друга.",
                color = Palette.textMuted, fontSize = 11.sp, lineHeight = 15.sp,
            )
        }
    }
}
