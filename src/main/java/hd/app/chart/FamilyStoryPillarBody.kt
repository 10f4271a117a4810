/*
 * Shows the optional PentaFamilyTexts.broken key, then one key per channel gate found in the
 * profile's gaps, through Body when mode is 0 and through Essence and Brief for any other mode.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaFamilyTexts
import hd.app.data.PentaProfile

internal class FamilyStoryPillarBody(
    private val pillar: PentaProfile.Pillar,
    private val mode: Int,
    private val profile: PentaProfile,
) {
    @Composable
    operator fun invoke() {
        // Keeps only the channel's gates that appear in profile.gaps and orders them by their
        // position in FAMILY_WEIGHT; a gate missing from FAMILY_WEIGHT gets index -1 and so sorts
        // first.
        val voiced =
            pillar.channel.gates
                .filter { it in profile.gaps }
                .sortedBy { PentaProfile.FAMILY_WEIGHT.indexOf(it) }
        if (mode == 0) {
            PentaFamilyTexts.broken(pillar)?.let { Body(key = it, includeTitle = true) }
            // Only the gap equal to profile.main is drawn with includeTitle off.
            for (gap in voiced) Body(key = PentaFamilyTexts.gap(gap), includeTitle = profile.main != gap)
        } else {
            PentaFamilyTexts.broken(pillar)?.let { Essence(key = it) }
            for (gap in voiced) Brief(key = PentaFamilyTexts.gap(gap))
        }
    }
}
