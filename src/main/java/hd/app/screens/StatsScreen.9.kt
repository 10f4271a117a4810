package hd.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.app.theme.centered

@Composable
private fun SplitBar(
    filledFraction: Double,
    emptyFraction: Double,
    widthFraction: Float,
    modifier: Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        val total = filledFraction + emptyFraction
        // With nothing to draw, the outer Box stays empty but still takes its size from the
        // modifier.
        if (total <= 0.0 || widthFraction <= 0f) return@Box
        // The weights are relative, so the two fractions need not sum to 1: filled 0.3 and empty
        // 0.1 split the row 3:1. widthFraction sets how much of the container the bar spans, e.g.
        // 0.5 for half.
        Row(
            modifier = Modifier
                .fillMaxWidth(widthFraction)
                .height(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Compose's weight rejects zero or negative values, so a segment with no share is left
            // out instead of being given weight 0.
            if (filledFraction > 0.0) {
                Box(
                    modifier = Modifier
                        .weight(filledFraction.toFloat())
                        .fillMaxSize()
                        .background(Palette.lines.copy(alpha = 0.8f)),
                )
            }
            if (emptyFraction > 0.0) {
                Box(
                    modifier = Modifier
                        .weight(emptyFraction.toFloat())
                        .fillMaxSize()
                        .background(Palette.textMuted.copy(alpha = 0.45f)),
                )
            }
        }
    }
}

/** Процент с округлением до целого. */
private fun percent(fraction: Double): String =
    String.format(Formats.ru, "%.0f %%", fraction * 100)

@Composable
private fun DropTitle(title: String, enabled: Boolean, expanded: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            style = centered.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            color = if (enabled) Palette.text else Palette.textMuted,
        )
        // The arrow needs no description because the title text beside it names the control.
        Icon(
            if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Palette.textMuted,
        )
    }
}
