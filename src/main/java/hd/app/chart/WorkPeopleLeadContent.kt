/*
 * A composable lambda object that renders PentaWorkTexts.lead for one Center as a titled Body
 * block.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaWorkTexts
import hd.engine.Center

internal class WorkPeopleLeadContent(private val c: Center) : @Composable () -> Unit {
    @Composable override fun invoke() { Body(PentaWorkTexts.lead(c), includeTitle = true) }
}
