/*
 * Holds one stored composable block that shows the CareerTexts.Reflector body and then its Ask
 * prompt, in that order.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.CareerTexts

object `ComposableSingletons$CareerTabsKt` {
  internal val lambda_1: @Composable () -> Unit = {
        Body(CareerTexts.Reflector)
        Ask(CareerTexts.Reflector)
    }
}
