package hd.app.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.bodygraph.MINI_WIDTH
import hd.app.data.SavedChart
import hd.app.theme.Palette

// Header row of a chart: its icon, the title with an optional muted suffix,
// the chart line below, and an optional outlined badge at the end.
@Composable
private fun ChartHead(chart: SavedChart?, text: String, extra: String?, badge: String?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (chart != null) {
            ChartIcon(chart)
        }
        // Weight 1 gives the title column whatever width the icon and badge leave, which pushes
        // the badge to the row's end. Long titles shrink this column, not the badge.
        Column(Modifier.weight(1f)) {
            // Bottom alignment sets the smaller suffix on the title's lower edge, and its 1 dp
            // bottom padding lifts it slightly.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                if (extra != null) {
                    // The two leading spaces separate the suffix from the title without a Spacer.
                    Text("  " + extra, color = Palette.textMuted, fontSize = 11.sp,
                        modifier = Modifier.padding(bottom = 1.dp))
                }
            }
            if (chart != null) {
                Text(chartLine(chart), color = Palette.textMuted, fontSize = 12.sp)
            }
        }
        if (badge != null) {
            Text(
                badge,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .border(1.dp, Palette.outline, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}

@Composable
internal fun IconGap() = Spacer(Modifier.width(MINI_WIDTH).padding(end = 14.dp))
