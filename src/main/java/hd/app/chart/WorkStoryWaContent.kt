/*
 * Shows the waFrame essence, then one named paragraph per channel key (or waNone when the list is
 * empty), then waFrame again as a Body.
 */
package hd.app.chart

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import hd.app.data.PentaWorkTexts
import hd.app.theme.Palette

internal class WorkStoryWaContent(private val wa: List<String>) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Essence(PentaWorkTexts.waFrame)
        if (wa.isEmpty()) Body(PentaWorkTexts.waNone, includeTitle = true)
        else wa.forEach { key ->
            // Подпись канала — над его абзацем.
            val who = WA_NAMES.getValue(key)
            Text(who, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Body(PentaWorkTexts.wa(key), includeTitle = true)
        }
        Body(PentaWorkTexts.waFrame)
    }
}
