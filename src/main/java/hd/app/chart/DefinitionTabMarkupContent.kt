/*
 * Turns the nested Center lists into text with partsText and shows it through Markup.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.engine.Center

class DefinitionTabMarkupContent(private val parts: List<List<Center>>) {
    @Composable
    operator fun invoke() {
        Markup(partsText(parts))
    }
}
