package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.OuterSide
import hd.app.theme.Palette
import hd.app.theme.centered

// Optional label followed by one expandable row per side; nothing is shown for an empty list.
@Composable
private fun SideRows(
    label: String?,
    sides: List<OuterSide>,
    textFor: (OuterSide) -> String,
) {
    if (sides.isEmpty()) return

    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        if (label != null) {
            Text(
                text = label,
                color = Palette.textMuted,
                style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        // Rows have no keys, so if the list changes, a row's expanded state follows its position
        // rather than its side.
        sides.forEach { side -> SideRow(side, textFor(side)) }
    }
}

@Composable
private fun SideRow(side: OuterSide, text: String) {
    // Each row keeps its own open/closed state and starts collapsed.
    var expanded by remember { mutableStateOf(false) }
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The fixed 64.dp width keeps the text column aligned across rows. ▲ marks an exalted
            // side and ▽ any other.
            Text(
                text = "${side.gate}.${side.line} ${if (side.exalted) "▲" else "▽"}",
                modifier = Modifier.width(64.dp),
                color = Palette.text,
                style = centered.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            )
            // weight(1f) gives this text the width left after the label and icon. It is cut to one
            // line, and tapping the row shows SideText below.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = Palette.textMuted,
                maxLines = 1,
                style = centered.copy(fontSize = 12.sp),
            )
            // The icon and its description name the action a tap performs, not the current state.
            Icon(
                imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = if (expanded) "Свернуть" else "Развернуть",
                modifier = Modifier.size(16.dp),
                tint = Palette.textMuted,
            )
        }
        if (expanded) {
            SideText(side)
        }
    }
}
