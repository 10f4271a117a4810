package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.chart.rememberSubject
import hd.app.data.Content
import hd.app.data.OuterSide
import hd.app.theme.Palette

private fun years(from: Int?, to: Int?) = when {
    // A null start gives the fixed label whatever `to` is. Otherwise (1750, 1750) gives "1750" and
    // (1700, 1750) gives "1700–1750".
    from == null -> "раньше 1700"
    from == to   -> from.toString()
    else         -> "$from–$to"
}

@Composable
private fun SideText(side: OuterSide) {
    val prefix = "gate.${side.gate}.${side.line}"
    val ru = rememberSubject(prefix)
    // Chooses which fixing variant of the short and full texts is looked up under the same
    // gate.line prefix.
    val fixing = if (side.exalted) "exaltation" else "detriment"
    Column(
        modifier = Modifier.padding(start = 64.dp, top = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Server title first, then the bundled line title, then a generic label
        val head = ru["$prefix part=title view=short"] ?: Content.line(side.gate, side.line)?.title
            ?: "Линия ${side.gate}.${side.line}"
        Text(head, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // Each text is optional; a missing key skips its Text entirely.
        ru["$prefix fixing=$fixing view=short"]?.let {
            Text(it, color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp)
        }
        ru["$prefix fixing=$fixing view=full"]?.let {
            Text(it, color = Palette.text, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}
