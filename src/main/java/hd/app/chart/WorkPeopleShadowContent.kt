/*
 * Renders PentaWorkTexts.shadow for one integer g as a titled Body block.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaWorkTexts

internal class WorkPeopleShadowContent(private val g: Int) : @Composable () -> Unit {
    @Composable override fun invoke() { Body(PentaWorkTexts.shadow(g), includeTitle = true) }
}
