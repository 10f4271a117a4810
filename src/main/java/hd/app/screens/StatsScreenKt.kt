package hd.app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.chart.Pill
import hd.app.theme.Palette
import kotlin.ranges.IntRange

@Composable
private fun SlicePicker(range: IntRange, onApply: (IntRange) -> Unit) {
    // Both wheels take their start from range only on the first composition; a later range
    // argument does not reset them.
    var from by remember { mutableStateOf(range.first) }
    var to by remember { mutableStateOf(range.last) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.weight(1.0f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("с", color = Palette.textMuted, fontSize = 12.sp)
                YearWheel(STATS_YEARS, from, { from = it })
            }
            Column(
                modifier = Modifier.weight(1.0f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("по", color = Palette.textMuted, fontSize = 12.sp)
                YearWheel(STATS_YEARS, to, { to = it })
            }
        }
        // Dimmed while both wheels point at the same year
        Box(modifier = Modifier.padding(top = 8.dp).alpha(if (from != to) 1.0f else 0.4f)) {
            // The lambda reads from and to when tapped, so keying remember on onApply alone still
            // applies the current wheel values. A reversed pick is put in order: from 2020, to
            // 2015 gives 2015..2020. Dimming changes only alpha, so equal years still apply a
            // one-year range.
            Pill(
                "Показать",
                null,
                remember(onApply) { { onApply(minOf(from, to)..maxOf(from, to)) } }
            )
        }
    }
}
