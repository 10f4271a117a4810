/*
 * Draws outlined, fully rounded, clickable chips with a muted icon and label: a general chip with
 * caller text and an optional icon, and a fixed share chip. Both use the same border, clip, click
 * and padding chain and the PILL_TEXT style.
 */
package hd.app.chart

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.app.theme.centered

@Composable
fun Pill(text: String, icon: ImageVector?, onClick: () -> Unit) {
    // The 50 is a percentage, so each corner radius is half the smaller side and the ends become
    // semicircles.
    val shape = RoundedCornerShape(50)
    // Clip comes before clickable so the ripple stays inside the outline, and padding comes after
    // it so the padded area also takes taps.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .border(1.dp, Palette.outline, shape)
            .clip(shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        // A null icon skips the spacer as well, so the text starts right at the padding.
        if (icon != null) {
            Icon(icon, null, Modifier.size(14.dp), tint = Palette.textMuted)
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = Palette.textMuted,
            style = PILL_TEXT)
    }
}

@Composable
fun SharePill(onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .border(1.dp, Palette.outline, shape)
            .clip(shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // The gap comes from the text's start padding here instead of a Spacer.
        Icon(Icons.Filled.Share, null, Modifier.size(16.dp), tint = Palette.textMuted)
        Text("Поделиться", modifier = Modifier.padding(start = 6.dp),
            style = PILL_TEXT,
            color = Palette.textMuted)
    }
}

/**
 * It is a composable getter because it reads centered in composition, and each read builds a new
 * copy.
 */
private val PILL_TEXT: TextStyle
    @Composable get() = centered.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium)
