/*
 * Shows an optional text key with its title; a null key makes the lambda emit nothing.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.TextKey

internal class WorkPeopleSideContent(private val side: TextKey?) : @Composable () -> Unit {
    @Composable override fun invoke() { side?.let { Body(it, includeTitle = true) } }
}
