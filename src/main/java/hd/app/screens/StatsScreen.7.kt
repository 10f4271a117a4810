package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.PlanetStats
import hd.app.theme.Palette
import hd.app.theme.PlanetIcons
import hd.app.theme.centered
import hd.app.theme.glyph
import hd.engine.Center
import hd.engine.Circuit
import hd.engine.Names
import hd.engine.Quarter

private const val XL = "▲"   // ▲ — exaltation
private const val XB = "▽"  // ▽ — detriment

// Collapsible block for one planet: header row, and when expanded its fixation counts and sections.
@Composable
private fun PlanetBlock(stats: PlanetStats, defaultExpanded: Boolean) {
    // The state is remembered once per block, so defaultExpanded only sets the first state. Later
    // changes to it do not reopen or close an already shown block.
    var expanded by remember { mutableStateOf(defaultExpanded) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Заголовок — всегда виден. Тап по всей полосе → разворот.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val png = PlanetIcons.painter(stats.planet)
            // The description is null because the planet name follows as text.
            if (png != null) Icon(png, null, modifier = Modifier.size(18.dp), tint = Palette.text)
            else Text(glyph(stats.planet), color = Palette.text, style = centered.copy(fontSize = 14.sp))
            Text(Names.of(stats.planet), modifier = Modifier.weight(1f).padding(start = 8.dp), color = Palette.text,
                style = centered.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold))
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded) "Свернуть" else "Развернуть",
                modifier = Modifier.size(20.dp),
                tint = Palette.textMuted,
            )
        }
        HorizontalDivider(color = Palette.outline)
        // Тело — только если развёрнуто.
        if (expanded) {
            Column(modifier = Modifier.padding(top = 2.dp, bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Converted to Double so the ratios below divide as floating point. When total is
                // 0 they become 0.0/0.0 = NaN instead of throwing, and percent receives NaN.
                val n = stats.total.toDouble()
                val lines = PlanetStats.lines
                // For example, 12 fixations over 48 lines passes 0.25 to percent.
                Text("Фиксаций: ${stats.total} из $lines линий · ${percent(n / lines)}", color = Palette.text, style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The fixed 72 dp labels on both sides give the bar the same width and
                    // position in every block.
                    Text("$XL ${percent(stats.exaltations / n)}", modifier = Modifier.width(72.dp), color = Palette.text, style = centered.copy(fontSize = 12.sp))
                    SplitBar(stats.exaltations, stats.detriments, 1f, modifier = Modifier.weight(1f))
                    Text("$XB ${percent(stats.detriments / n)}", modifier = Modifier.width(72.dp), color = Palette.text, style = centered.copy(fontSize = 12.sp, textAlign = TextAlign.End))
                }
                FixingRows("Линии", stats.section("line"), stats.total) { "Линия $it" }
                // valueOf throws IllegalArgumentException unless every key in the section is
                // exactly the name of an enum constant, so the section keys must match those
                // names.
                FixingRows("Центры", stats.section("center"), stats.total) { Names.of(Center.valueOf(it)) }
                FixingRows("Контуры", stats.section("circuit"), stats.total) { Names.of(Circuit.valueOf(it)) }
                FixingRows("Четверти", stats.section("quarter"), stats.total) { Names.of(Quarter.valueOf(it)) }
            }
        }
    }
}
