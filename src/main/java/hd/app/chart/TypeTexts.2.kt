/*
 * Supplies Russian display labels for chart authority kinds through one lookup table that, being
 * private at top level, only code in this same file can read.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.Chart
import hd.engine.HdType
import hd.engine.Names

/**
 * mapOf keeps insertion order, so iteration yields these eight labels as written; an Authority
 * without an entry returns null from get, so callers need a fallback.
 */
private val AUTHORITY_NAMES: Map<Authority, String> = mapOf(
    Authority.EMOTIONAL_SOLAR to "эмоциональный солнечного сплетения",
    Authority.EMOTIONAL_SPLENIC to "эмоциональный селезёночный",
    Authority.SELF_PROJECTED to "самопроецируемый",
    Authority.RECTAL to "сакральный (ректальный)",
    Authority.SACRAL to "сакральный",
    Authority.EMOTIONAL_SELF to "эмоциональный «на себе»",
    Authority.OUTER_VOICE to "эмоциональный от внешнего голоса",
    Authority.MENTAL to "внешний авторитет",
)
