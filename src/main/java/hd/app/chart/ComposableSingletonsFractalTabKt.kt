/*
 * Holds one stored composable block that renders FractalTexts.Check through Texted.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.FractalTexts

object `ComposableSingletons$FractalTabKt` {
  internal val lambda_1: @Composable () -> Unit = {
        Texted(FractalTexts.Check)
    }
}
