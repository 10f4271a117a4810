/*
 * Holds a composable lambda with a RowScope receiver that shows one fixed label in the
 * Palette.text colour.
 */
package hd.app.chart

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import hd.app.theme.Palette

object `ComposableSingletons$CloseChoiceKt` {
  internal val lambda_1: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0434\u0440\u0443\u0433\u043e\u0433\u043e",
        color = Palette.text
    )
  }
}
