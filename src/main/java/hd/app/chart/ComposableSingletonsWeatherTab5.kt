/*
 * Draws a 22 dp chevron icon labelled as the next-day control and tinted with the palette's muted
 * text color; lambda_5 forwards to this invoke.
 */
package hd.app.chart

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.theme.Palette

internal object `ComposableSingletons$WeatherTabKt$5` {
  @Composable
  fun invoke() {
    // The Russian content description is the label that accessibility services announce for the
    // icon.
    androidx.compose.material3.Icon(imageVector = Icons.Filled.ChevronRight,
        contentDescription = "Следующий день", modifier = Modifier.size(22.dp), tint = Palette.textMuted)
  }
}
