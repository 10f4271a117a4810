package hd.app.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.SavedChart
import hd.app.theme.Palette
import java.time.LocalDateTime

@Composable
fun ChartCard(chart: SavedChart) {
    // The border is drawn before the clip and padding, so its outline follows the full rounded
    // 14dp shape, and the content sits 14dp inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .border(1.dp, Palette.outline, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ChartIcon(chart)
        // Weight 1 makes this column fill the row width that the icon leaves.
        Column(Modifier.weight(1f)) {
            Text(chart.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // No summary line is shown when the summary or its text is null.
            chart.summary?.text?.let {
                Text(it, fontSize = 13.sp, color = Palette.textMuted)
            }
            // Date and time are combined into one LocalDateTime so a single formatter prints both.
            Text(
                "${LocalDateTime.of(chart.date, chart.time).format(Formats.dateTime)} · ${chart.city.label}",
                fontSize = 13.sp, color = Palette.text,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
    }
}
