/*
 * Holds two stored composable blocks for the Drift and TieSplit texts, both shown with long =
 * true; only Drift is followed by its Ask prompt.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.CrowdTexts

object `ComposableSingletons$CrowdTabsKt` {
  internal val lambda_1: @Composable () -> Unit = {
        Body(CrowdTexts.Drift, long = true)
        Ask(CrowdTexts.Drift)
    }

  internal val lambda_2: @Composable () -> Unit = {
        Body(CrowdTexts.TieSplit, long = true)
    }
}
