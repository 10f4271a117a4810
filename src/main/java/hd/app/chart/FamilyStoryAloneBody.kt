/*
 * Picks a key from the count alone with PentaFamilyTexts.alone and passes it to Body, title
 * included.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaFamilyTexts

internal class FamilyStoryAloneBody(
    private val count: Int,
) {
    @Composable
    operator fun invoke() {
        val key = PentaFamilyTexts.alone(count)
        Body(key = key, includeTitle = true)
    }
}
