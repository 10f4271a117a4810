/*
 * Holds the model for rows of the "now" feed and the composables that lay them out. NowSection
 * puts a title above its rows and brackets them with a print fold: foldStart on the title and
 * FoldEnd after the content. NowRow shows the item's title. Tapping the title passes the item's id
 * to pick, and the text and note slide open when the row is picked or when LocalFoldsOpen forces
 * every row open.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette

/**
 * A row of the feed; when current is false, the title is drawn in the muted colour instead of
 * color.
 */
internal class NowItem(
    val id: String,
    val color: Color,
    val title: String,
    val text: String?,
    val long: Boolean = false,
    val current: Boolean = true,
    val note: String? = null,
)

/** Раздел ленты «сейчас»: заголовок [title] и строки; [id] метит его как складку печати. */
@Composable
internal fun NowSection(id: String, title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // single marks this section's id in the print marks' single set.
        Text(title, Modifier.foldStart(id, single = true), color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        content()
        FoldEnd(id)
    }
}

/** Строка ленты «сейчас»: заголовок; по нажатию раскрывает текст и примечание. */
@Composable
internal fun NowRow(item: NowItem, picked: String?, pick: (String) -> Unit) {
    // When LocalFoldsOpen is true, every row opens regardless of which id is picked.
    val open = LocalFoldsOpen.current || picked == item.id
    Column(Modifier.fillMaxWidth()) {
        // Only a row opened by picking is recorded as opened; rows forced open by LocalFoldsOpen
        // are not.
        Text(item.title, Modifier.foldStart(item.id, picked == item.id, true).fillMaxWidth()
            .clickable { pick(item.id) }.padding(vertical = 6.dp),
            color = if (item.current) item.color else Palette.textMuted, fontSize = 14.sp,
            fontWeight = if (open) FontWeight.SemiBold else FontWeight.Medium)
        AnimatedVisibility(open, enter = expandVertically(tween(200)), exit = shrinkVertically(tween(160))) {
            Column(Modifier.padding(start = 8.dp, bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item.text?.let { Markup(it) }
                item.note?.let { Text(it, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp) }
                // The end marker lives inside the animated body, so it exists only while the row
                // is open.
                FoldEnd(item.id)
            }
        }
    }
}
