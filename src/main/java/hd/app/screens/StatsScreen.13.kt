package hd.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import hd.app.theme.Palette
import hd.app.theme.centered

// Collapsible section that lists labelled totals, sorted by size, with a share bar for each row.
@Composable
private fun Section(
    label: String,
    totals: Map<String, Long>,
    total: Long,
    nameOf: (String) -> String
) {
    val sorted = totals.entries.sortedByDescending { it.value }
    // The list is sorted descending, so the first entry is the maximum. An empty map gives 0.
    val maxTotal = sorted.firstOrNull()?.value ?: 0L
    // Each section starts collapsed. Its state is kept only while this call stays in the
    // composition.
    var expanded by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        // Header row — toggles expansion
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = Palette.text,
                style = centered.copy(
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                ),
                modifier = Modifier.weight(1f)
            )
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded) "Свернуть" else "Развернуть",
                tint = Palette.textMuted,
                modifier = Modifier.size(20.dp)
            )
        }
        HorizontalDivider(color = Palette.outline,
            modifier = Modifier.padding(bottom = 2.dp))

        if (expanded) {
            for ((key, value) in sorted) {
                // The share is taken against the total passed in, not the sum of this map. With
                // total 0, every row shows 0 instead of dividing by zero.
                val pct = if (total == 0L) 0.0 else value.toDouble() / total
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(nameOf(key),
                        color = Palette.text,
                        maxLines = 1,
                        style = centered.copy(fontSize = 12.sp),
                        modifier = Modifier.weight(1f))
                    // "%%" prints a literal percent sign. A pct of 0.125 shows as 12.50 with the
                    // decimal separator of Formats.ru.
                    Text(
                        text = "%.2f %%".format(Formats.ru, pct * 100),
                        color = Palette.text,
                        style = centered.copy(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.End
                        ),
                        modifier = Modifier.width(64.dp)
                    )
                    Box(Modifier.width(8.dp))
                    // Micro bar scaled to max
                    val w = 90.dp
                    Box(Modifier.width(w)) {
                        // The bar is scaled to the largest entry, not to total, so the top row
                        // always fills the full 90.dp. For values 300 and 150, the bars are 90.dp
                        // and 45.dp even if total is 1000. The zero check avoids dividing by zero.
                        val frac = if (maxTotal == 0L) 0f else value.toFloat() / maxTotal
                        // Zero-width bars are not drawn at all.
                        if (frac > 0f) Box(
                            Modifier
                                .fillMaxWidth(frac)
                                .height(8.dp)
                                .background(Palette.lines.copy(alpha = 0.55f))
                        )
                    }
                }
            }
        }
    }
}
