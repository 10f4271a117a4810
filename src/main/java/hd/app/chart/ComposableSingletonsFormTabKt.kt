/*
 * Holds four parameterless composable blocks, each rendering one FormTexts entry through Texted:
 * None, Gravity, Temperature and How. As object fields they are built once and reused.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.FormTexts

object `ComposableSingletons$FormTabKt` {
  internal val lambda_1: @Composable () -> Unit = {
        Texted(FormTexts.None)
    }

  internal val lambda_2: @Composable () -> Unit = {
        Texted(FormTexts.Gravity)
    }

  internal val lambda_3: @Composable () -> Unit = {
        Texted(FormTexts.Temperature)
    }

  internal val lambda_4: @Composable () -> Unit = {
        Texted(FormTexts.How)
    }
}
