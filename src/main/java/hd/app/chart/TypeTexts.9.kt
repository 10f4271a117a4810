package hd.app.chart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.Chart
import hd.engine.GATE_CENTER

// Lists the channels defined by a chart, optionally filtered by centre,
// sorted by their gates, and lets the user open each one.
@Composable
private fun ChannelList(chart: Chart, onSelect: (String) -> Unit, center: Center? = null) {
    val channels = chart.definition.definedChannels.filter {
        // Gate numbers are 1-based, so each is shifted by one to index GATE_CENTER. A channel is
        // kept if either of its gates lies in the centre. With no centre given, every channel is
        // kept.
        center == null || GATE_CENTER[it.a - 1] == center || GATE_CENTER[it.b - 1] == center
    }.sortedWith(compareBy({ it.a }, { it.b }))
    Column(modifier = Modifier.padding(top = 6.dp)) {
        channels.forEach { def ->
            val text = Content.channel(def.key)
            // Clickable comes before the padding, so the padded area is also tappable across the
            // full width.
            Row(
                modifier = Modifier.tabLink("Каналы и ворота", def.key)
                    .fillMaxWidth().clickable { onSelect(def.key) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight takes the remaining width, keeping the chevron pinned at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        if (text != null) "${def.key} ${text.name}" else def.key,
                        fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Palette.text,
                    )
                    // Empty design text is skipped, so no blank line appears under the title.
                    text?.design?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, fontSize = 12.sp, color = Palette.textMuted)
                    }
                }
                Icon(Icons.Filled.ChevronRight, contentDescription = "Открыть во вкладке «Каналы»",
                    modifier = Modifier.size(20.dp), tint = Palette.textMuted)
            }
        }
    }
}
