package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.OuterSide
import hd.app.data.OuterSides
import hd.app.theme.Palette
import hd.app.theme.PlanetIcons
import hd.app.theme.centered
import hd.app.theme.glyph
import hd.engine.Names
import hd.engine.Planet

/** Сворачиваемый блок одной планеты (тап — список).*/
@Composable
private fun OuterPlanetBlock(planet: Planet) {
    // Not keyed on planet, so the open state stays if this position is recomposed with a different
    // planet.
    var expanded by remember { mutableStateOf(false) }
    // Sides are rebuilt only when the planet changes, not on every toggle.
    val sides = remember(planet) { OuterSides.of(planet) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The painter may be null; the text glyph then stands in at the same place.
            val icon = PlanetIcons.painter(planet)
            if (icon != null) {
                Icon(
                    painter = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Palette.text,
                )
            } else {
                Text(glyph(planet), color = Palette.text, style = centered.copy(fontSize = 14.sp))
            }
            // The weight takes all free width, pushing the chevron to the right edge.
            Text(
                Names.of(planet),
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                color = Palette.text,
                style = centered.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold),
            )
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded) "Свернуть" else "Развернуть",
                modifier = Modifier.size(20.dp),
                tint = Palette.textMuted,
            )
        }
        HorizontalDivider(color = Palette.outline)
        if (expanded) {
            Column(
                modifier = Modifier.padding(top = 2.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Absent sides come first, the soonest to return at the top
                val absent = sides.filter { it.state == OuterSide.State.ABSENT }.sortedBy { it.next ?: Int.MAX_VALUE }
                val now = sides.filter { it.state == OuterSide.State.NOW }
                val present = sides.filter { it.state == OuterSide.State.PRESENT }

                SideRows("Нет в мире — ${absent.size}", absent) { s ->
                    "было ${years(s.lastFrom, s.lastTo)} · вернётся ${s.next ?: "—"}"
                }
                SideRows("Действует сейчас — ${now.size}", now) { s ->
                    "до ${s.until} · снова ${s.next ?: "—"}"
                }
                // Held inside the expanded branch, so collapsing the planet drops this state and
                // the present list starts closed on the next expand.
                var presentOpen by remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier.clickable { presentOpen = !presentOpen },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Есть в мире — ${present.size}",
                        color = Palette.textMuted,
                        style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    )
                    Icon(
                        imageVector = if (presentOpen) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Palette.textMuted,
                    )
                }
                if (presentOpen) {
                    // The heading and count for this list are drawn by the clickable row above, so
                    // no title is passed here.
                    SideRows(null, present) { s ->
                        "последний раз ${years(s.lastFrom, s.lastTo)} · снова ${s.next ?: "—"}"
                    }
                }
            }
        }
    }
}
