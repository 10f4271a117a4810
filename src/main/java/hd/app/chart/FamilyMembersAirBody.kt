/*
 * Looks up the profile's key through PentaFamilyTexts.air on each invocation and passes it to Body
 * with includeTitle true.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaFamilyTexts
import hd.app.data.PentaProfile

internal class FamilyMembersAirBody(
    private val profile: PentaProfile,
) {
    @Composable
    operator fun invoke() {
        val key = PentaFamilyTexts.air(profile)
        Body(key = key, includeTitle = true)
    }
}
