/*
 * Holds two composable blocks for the FieldNone and OutsideNone family texts; each shows the long
 * Body form, passing q by name, then the matching Ask prompt.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.FamilyTexts

object `ComposableSingletons$GroupTabsKt` {
  internal val lambda_1: @Composable () -> Unit = {
        Body(
        q = FamilyTexts.FieldNone,
        long = true
        )
        Ask(FamilyTexts.FieldNone)
    }

  internal val lambda_2: @Composable () -> Unit = {
        Body(
        q = FamilyTexts.OutsideNone,
        long = true
        )
        Ask(FamilyTexts.OutsideNone)
    }
}
