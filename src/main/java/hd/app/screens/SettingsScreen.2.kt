/*
 * Builds a settings-list choice row with a title, a detail line, an optional chevron and a muted
 * description underneath, plus a helper that renders an instant as a local date string. The same
 * isLocked flag drives both tap handling and the chevron, so a row shows the arrow exactly when it
 * responds to taps.
 */
package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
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
import hd.app.theme.Palette
import java.time.Instant
import java.time.ZoneId

// Formats an instant as a date in the system time zone.
private fun day(at: Instant): String = at.atZone(ZoneId.systemDefault()).format(Formats.date)

@Composable
private fun ChartChoice(
    title: String,
    detail: String,
    enabled: Boolean,
    isLocked: Boolean,
    onClick: () -> Unit,
    description: String,
) {
    // The click handler is attached only while isLocked is true; otherwise taps do nothing and
    // onClick is never invoked.
    Column(modifier = Modifier
        .fillMaxWidth()
        .clickable(enabled = isLocked, onClick = onClick)
        .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column all width left after the chevron, so long text wraps
            // rather than pushing the icon out.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Palette.text)
                // The enabled flag only changes the detail colour; it has no effect on clicking.
                Text(detail, fontSize = 13.sp, color = if (enabled) Palette.text else Palette.textMuted)
            }
            if (isLocked) {
                // The icon has a null contentDescription, so accessibility services skip it.
                Icon(
                    Icons.Filled.ChevronRight,
                    contentDescription = null,
                    tint = Palette.textMuted,
                    modifier = Modifier.offset(y = 1.5.dp).size(20.dp),
                )
            }
        }
        Text(
            description,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            color = Palette.textMuted,
            modifier = Modifier.padding(top = 6.dp, end = 8.dp),
        )
    }
}
