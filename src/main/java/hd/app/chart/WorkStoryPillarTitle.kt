/*
 * Shows the pillar text as a titled Body only when PentaWorkTexts.pillar returns non-null;
 * otherwise nothing appears.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaProfile
import hd.app.data.PentaWorkTexts

// Текст столпа, если он есть.
internal class WorkStoryPillarTitle(private val pl: PentaProfile.Pillar) : @Composable () -> Unit {
    @Composable override fun invoke() {
        PentaWorkTexts.pillar(pl)?.let { Body(it, includeTitle = true) }
    }
}
