/*
 * Draws a collapsible section header as one full-width clickable row. The row holds the title, an
 * optional one-line subtitle and a chevron. Title weight depends on both bold and open. The whole
 * row, including its vertical padding, calls onToggle, and the chevron points up while the section
 * is open.
 */
package hd.app.chart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette

/** Шапка раздела: заголовок (размер [size], жирный при [bold]), подпись и шеврон; нажатие переключает. */
@Composable
fun Chevroned(
    title: String,
    open: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier,
    size: Int,
    bold: Boolean,
    subtitle: String? = null,
    shape: Int? = null,
) {
    // clickable comes before padding, so the 10 dp above and below the content is also part of the
    // touch area.
    Row(
        modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Opening raises the weight one step from its closed level. Bold headers go from SemiBold
        // to Bold, and plain headers go from Normal to SemiBold.
        val weight = if (bold) {
            if (open) FontWeight.Bold else FontWeight.SemiBold
        } else {
            if (open) FontWeight.SemiBold else FontWeight.Normal
        }
        // The title keeps its room; a subtitle takes what is left, on one line.
        TocTitle(title, shape, open, size.sp, weight, if (subtitle == null) Modifier.weight(1f) else Modifier)
        // When there is no subtitle, the title takes the weight instead, so the chevron still sits
        // at the right edge. A subtitle is right-aligned and cut with an ellipsis on one line.
        if (subtitle != null) {
            Text(subtitle, Modifier.weight(1f).padding(start = 8.dp, end = 6.dp), color = Palette.textMuted, fontSize = 12.sp,
                textAlign = TextAlign.End, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The icon has no content description because the row's click already carries the action.
        Icon(
            if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            null,
            Modifier.size(20.dp),
            tint = Palette.textMuted,
        )
    }
}
