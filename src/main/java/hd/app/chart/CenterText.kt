/*
 * Builds the deep breakdown for one center and renders it in order. Heads become titles sized by
 * level, with an optional muted note under them. Text items are looked up by subject and key, and
 * their phases are filled from the view's roof and node.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.engine.Center

/** Глубокий разбор центра: заголовки и тексты [centerDeep], фазы — по крыше и узлам [view]. */
@Composable
internal fun CenterText(center: Center, view: CentersView, modifier: Modifier = Modifier) {
    // Keyed only on chart and center. Changes to roof or node do not rebuild the list, because
    // phased applies them at render time.
    val items = remember(view.chart, center) { centerDeep(view.chart, center) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A text item whose key has no entry in the subject's map is skipped without any output.
        for (item in items) when (item) {
            is DeepHead -> {
                // The font size falls by level: a section is 16, a block is 15 and a label is 13.
                val size = when (item.level) { DeepLevel.SECTION -> 16; DeepLevel.BLOCK -> 15; DeepLevel.LABEL -> 13 }
                Text(item.title, color = Palette.text, fontSize = size.sp, fontWeight = FontWeight.SemiBold)
                item.note?.let { Text(it, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp) }
            }
            is DeepText -> rememberSubject(item.subject)[item.key]?.let { Markup(phased(it, item.phases, view.roof, view.node)) }
        }
    }
}
