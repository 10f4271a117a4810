/*
 * Renders, via Keyed, the full-view definition text stored under the key; an absent map entry
 * passes null.
 */
package hd.app.chart

import androidx.compose.runtime.Composable

class DefinitionTabKeyedContent(
    private val texts: Map<String, String>,
    private val key: String
) {
    @Composable
    operator fun invoke() {
        Keyed(
            texts["definition authority=$key view=full"]
        )
    }
}
