/*
 * A composable lambda object that shows the given text key directly as a titled Body.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.TextKey

internal class WorkPeopleKeyContent(private val key: TextKey) : @Composable () -> Unit {
    @Composable override fun invoke() { Body(key, includeTitle = true) }
}
