package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.app.theme.centered

// Draws the fixing rows of the stats list, sorted by total, with a label, a percentage and a bar.
// Declared elsewhere in this file:
//   @Composable private fun SplitBar(first: Double, second: Double, fraction: Float, modifier: Modifier)
//   private fun percent(x: Double): String
@Composable
private fun FixingRows(
    title: String,
    rows: Map<String, Pair<Double, Double>>,
    total: Int,
    label: (String) -> String
) {
    // Largest total first; bars are scaled against that largest total.
    val sorted = rows.entries.sortedByDescending { it.value.first + it.value.second }
    // An empty map leaves max at 0.0.
    val max = sorted.firstOrNull()?.value?.let { it.first + it.second } ?: 0.0
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            title,
            color = Palette.textMuted,
            style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        )
        for ((key, value) in sorted) {
            val rowTotal = value.first + value.second
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label takes the remaining width on one line, so the percentage and bar
                // widths stay fixed.
                Text(
                    label(key),
                    Modifier.weight(1f),
                    color = Palette.text,
                    maxLines = 1,
                    style = centered.copy(fontSize = 12.sp)
                )
                // Share of the overall total, not of max: a row summing 3.0 with total 12 passes
                // 0.25. A total of 0 passes 0.0 rather than dividing.
                Text(
                    percent(if (total == 0) 0.0 else rowTotal / total),
                    Modifier.width(56.dp),
                    color = Palette.text,
                    style = centered.copy(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.End
                    )
                )
                Box(Modifier.width(8.dp))
                // Fraction is relative to the largest row, so the top row fills the bar (1.0) and
                // a 3.0 row against a max of 6.0 gets 0.5. A zero max, from an empty map or
                // all-zero rows, yields 0f instead of dividing by zero.
                SplitBar(
                    value.first,
                    value.second,
                    if (max == 0.0) 0f else (rowTotal / max).toFloat(),
                    Modifier.width(110.dp)
                )
            }
        }
    }
}
