package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.chart.Donut
import hd.app.chart.DonutSlice
import hd.app.chart.TrendSeries
import hd.app.data.GlobalStats
import hd.app.theme.Palette
import hd.app.theme.centered

// Share of all charts that fall under the given key of a section; 0 when there are no charts.
private fun GlobalStats.sliceShare(section: String, key: String): Float =
    if (charts == 0L) 0f else ((section(section)[key] ?: 0L).toFloat() / charts)

// One trend line per key, built from that key's share in every history entry.
private fun <K : Enum<K>> sliceSeries(
    history: List<Pair<Int, GlobalStats>>,
    section: String,
    keys: List<Pair<K, Color>>,
    label: (K) -> String,
): List<TrendSeries> = keys.map { (k, color) ->
    TrendSeries(label(k), color, history.map { (_, stats) -> stats.sliceShare(section, k.name) })
}

@Composable
private fun TrendBlock(title: String, collapsible: Boolean = false, content: @Composable () -> Unit) {
    // Collapsible blocks start folded, and fixed ones start open. Since only collapsible rows get
    // a click handler, a fixed block can never be closed.
    var expanded by remember { mutableStateOf(!collapsible) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (collapsible) Modifier.clickable { expanded = !expanded } else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the title take the rest of the row, which pushes the arrow icon to the
            // end.
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = centered.copy(fontWeight = FontWeight.Bold, fontSize = 13.sp),
                color = Palette.text,
            )
            if (collapsible) {
                Icon(
                    if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    if (expanded) "Свернуть" else "Развернуть",
                    Modifier.size(20.dp),
                    tint = Palette.textMuted,
                )
            }
        }
        HorizontalDivider(color = Palette.outline)
        // While folded, the content is not composed at all, so its charts do no work until the
        // block is opened.
        if (expanded) content()
    }
}

@Composable
private fun <K : Enum<K>> StatsDonut(
    title: String,
    section: Map<String, Long>,
    total: Long,
    keys: List<Pair<K, Color>>,
    label: (K) -> String,
) {
    // Each slice is that key's count over the given total, so 50 of 200 gives 0.25. A key with no
    // entry counts as 0. A zero total gives every slice 0 instead of dividing by zero.
    Donut(
        title,
        keys.map { (k, color) ->
            DonutSlice(label(k), color, if (total == 0L) 0f else (section[k.name] ?: 0L).toFloat() / total)
        },
    )
}
