/*
 * A composable lambda object that renders the text PentaWorkTexts picks for one Chem value, with
 * its title.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaProfile
import hd.app.data.PentaWorkTexts

internal class WorkPeopleChemContent(private val chem: PentaProfile.Chem) : @Composable () -> Unit {
    @Composable override fun invoke() { Body(PentaWorkTexts.chem(chem), includeTitle = true) }
}
