/*
 * Passes its constructor key unchanged to Body with includeTitle true on every invocation.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.TextKey

internal class FamilyStoryKeyBody(
    private val key: TextKey,
) {
    @Composable
    operator fun invoke() {
        Body(key = key, includeTitle = true)
    }
}
