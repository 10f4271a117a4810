/*
 * Shows the PentaFamilyTexts.pillar key for the pillar through Body with its title, or nothing
 * when that lookup returns null.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaFamilyTexts
import hd.app.data.PentaProfile

internal class FamilyStoryPillarKeyBody(
    private val pillar: PentaProfile.Pillar,
) {
    @Composable
    operator fun invoke() {
        PentaFamilyTexts.pillar(pillar)?.let { Body(key = it, includeTitle = true) }
    }
}
