/*
 * Maps the engine's Authority value to a key with PentaFamilyTexts.talk and passes it to Body,
 * title included.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaFamilyTexts
import hd.engine.Authority

internal class FamilyMembersTalkBody(
    private val authority: Authority,
) {
    @Composable
    operator fun invoke() {
        val key = PentaFamilyTexts.talk(authority)
        Body(key = key, includeTitle = true)
    }
}
