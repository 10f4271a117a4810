/*
 * A composable lambda object that renders PentaWorkTexts.decide for one pillar as a titled Body
 * block.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaProfile
import hd.app.data.PentaWorkTexts

internal class WorkPeopleDecideContent(private val pl: PentaProfile.Pillar) : @Composable () -> Unit {
    @Composable override fun invoke() { Body(PentaWorkTexts.decide(pl), includeTitle = true) }
}
