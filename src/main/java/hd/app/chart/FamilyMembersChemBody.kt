/*
 * Turns the stored chem value into a key with PentaFamilyTexts.chem and passes it to Body, title
 * included.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaFamilyTexts
import hd.app.data.PentaProfile

internal class FamilyMembersChemBody(
    private val chem: PentaProfile.Chem,
) {
    @Composable
    operator fun invoke() {
        val key = PentaFamilyTexts.chem(chem)
        Body(key = key, includeTitle = true)
    }
}
