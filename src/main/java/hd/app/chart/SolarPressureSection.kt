/*
 * Renders the year's pressure part as composables in this order: an optional general text, then
 * for each pressed center either a text keyed by its way count or its own text with channel notes,
 * then a closing text keyed by the natal type. Each text is looked up in [texts] by solarKey and
 * filled through SolarTime.fill. Keys with no text are skipped.
 */
package hd.app.chart

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette

/**
 * Раздел о давлении года: общий текст, затем тексты по каждому центру из [pressed]
 * (с числом путей в него) и по путям, которые в него ведут.
 */
internal class SolarPressureSection(
    private val texts: Map<String, String>,
    private val pressed: List<Pair<String, Int>>,
    private val context: CycleContext,
    private val time: SolarTime,
    private val reading: SolarReading,
) {
    @Composable
    operator fun invoke() {
        texts[solarKey("part" to "pressure")]?.let { Markup(solarAnalysisFill(time, it)) }
        for ((center, ways) in pressed) {
            val bridge = texts[solarKey("center" to center)]
            // A center with no text of its own falls back to a key made from the center and its
            // way count, such as ways=2, and gets no channel notes.
            if (bridge == null) {
                texts[solarKey("center" to center, "ways" to ways.toString())]?.let { Markup(solarAnalysisFill(time, it)) }
                continue
            }
            Markup(solarAnalysisFill(time, bridge))
            // The extra text appears only when three or more ways lead into the center.
            if (ways >= 3) texts[solarKey("part" to "threeways")]?.let { Markup(solarAnalysisFill(time, it)) }
            for (way in reading.ways[center].orEmpty()) {
                Text(
                    text = solarAnalysisFill(time, way.note),
                    modifier = Modifier.padding(top = 8.dp),
                    color = Palette.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp,
                )
                texts[solarKey("center" to center, "via" to way.channel)]?.let { Markup(solarAnalysisFill(time, it)) }
            }
        }
        // The type text is shown at most once, and only if at least one pressed center had its own
        // text rendered above.
        if (pressed.any { (center, _) -> texts[solarKey("center" to center)] != null }) {
            texts[solarKey("sign" to context.natal.type.name.lowercase())]?.let { Markup(solarAnalysisFill(time, it)) }
        }
    }
}

private fun solarAnalysisFill(t: SolarTime, text: String) = t.fill(text)
