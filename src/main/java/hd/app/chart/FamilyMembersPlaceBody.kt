/*
 * Hands profile, index and place together to PentaFamilyTexts.place, which picks the key, then
 * passes that key to Body with includeTitle true.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaFamilyTexts
import hd.app.data.PentaProfile

internal class FamilyMembersPlaceBody(
    private val profile: PentaProfile,
    private val index: Int,
    private val place: PentaProfile.Place,
) {
    @Composable
    operator fun invoke() {
        val key = PentaFamilyTexts.place(profile, index, place)
        Body(key = key, includeTitle = true)
    }
}
