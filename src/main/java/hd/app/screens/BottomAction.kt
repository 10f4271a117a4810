/*
 * Provides the pill-shaped bottom button and the full-width row that lays several of them out.
 * Callers put BottomAction calls inside the content of BottomActions, so the buttons share the
 * row's spacing and bottom padding.
 */
package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hd.app.theme.Palette

@Composable
fun BottomAction(
    text: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A RoundedCornerShape of 50 percent fully rounds both ends. The colors are inverted, with the
    // palette's text color as the fill and its background color for the label and icon.
    Button(
        onClick = onClick,
        modifier = modifier.widthIn(min = MIN_WIDTH),
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(
            containerColor = Palette.text,
            contentColor = Palette.background,
        ),
    ) {
        // The icon has a null content description, so accessibility services read only the label.
        // With no icon, only the text is shown.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Full-width row of bottom actions, centered horizontally with spacing between them.
 */
@Composable
fun BottomActions(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // spacedBy with CenterHorizontally puts 10dp gaps between the buttons and centers them as a
    // group when they are narrower than the row.
    Row(
        modifier = modifier.fillMaxWidth().padding(bottom = BOTTOM_PADDING),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * A button grows past 160dp for a long label but never gets narrower than this.
 */
private val MIN_WIDTH = 160.dp
private val BOTTOM_PADDING = 20.dp
