/*
 * Holds a stored composable lambda that draws a chart mark icon from its name at 22 by 24 dp,
 * tinted with the given colour and given no content description.
 */
package hd.app.chart

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import hd.app.theme.Marks

object `ComposableSingletons$ChartLayoutKt` {
  /**
   * The Boolean picks the alpha: 1.0 when selected, 0.3 otherwise; copy replaces the colour's own
   * alpha rather than scaling it.
   */
  internal val lambda_1: @Composable (String, Color, Boolean) -> Unit = {
        name: String,
        color: Color,
        sel: Boolean
        -> Icon(
        painter = Marks.painter(name),
        contentDescription = null,
        modifier = Modifier.size(22.dp, 24.dp),
        // unselected marks are drawn faded
        tint = color.copy(alpha = if (sel) 1.0f else 0.3f)
        )
      }
}
