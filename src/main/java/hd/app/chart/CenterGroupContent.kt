package hd.app.chart

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.engine.Center

/** Body of a [CenterGroup]: one fold per center, a muted line when there are none. */
private class CenterGroupContent(val centers: List<Center>, val view: CentersView) {
    @Composable
    fun Content() {
        if (centers.isEmpty()) {
            Text("", color = Palette.textMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
        }
        centers.forEach { center ->
            CenterFold(center, view)
        }
    }
}
