/*
 * A composable lambda object that renders the generators text PentaWorkTexts builds from a
 * profile, title included.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaProfile
import hd.app.data.PentaWorkTexts

internal class WorkPeopleGeneratorsContent(private val p: PentaProfile) : @Composable () -> Unit {
    @Composable override fun invoke() { Body(PentaWorkTexts.generators(p), includeTitle = true) }
}
