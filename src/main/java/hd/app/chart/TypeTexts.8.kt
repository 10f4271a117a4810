package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette

/** Сворачиваемый раздел: разделитель, строка заголовка со стрелкой и раскрывающееся тело. */
@Composable
private fun Fold(
    title: String,
    id: String?,
    note: String = "",
    body: @Composable () -> Unit
) {
    val head = tocHead(id, title)
    HorizontalDivider(color = Palette.outline)
    // The clickable comes before the padding, so the 10 dp strips above and below the title also
    // toggle the section.
    Row(
        head.anchor.fillMaxWidth().clickable(onClick = head.toggle).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the title all the width left over, which keeps the arrow at the right
        // edge.
        TocTitle(
            title,
            head.shape,
            head.open,
            14.sp,
            fontWeight = if (head.open) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f)
        )
        Arrow(head.open)
    }
    // Collapsing takes 160 ms and expanding takes 200 ms.
    AnimatedVisibility(
        visible = head.open,
        enter = expandVertically(tween(200)),
        exit = shrinkVertically(tween(160))
    ) {
        Column(Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp)) {
            // An empty note adds nothing, not even its 6 dp bottom gap.
            if (note.isNotEmpty()) {
                Text(note, color = Palette.textMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
            }
            TocBody(head, body)
        }
    }
}
