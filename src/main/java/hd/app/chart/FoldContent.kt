/*
 * Immutable holder for a composable Fold body; invoking the holder runs the wrapped lambda.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable

/** Содержимое блока Fold. */
@Immutable
internal class FoldContent(private val content: @Composable () -> Unit) {
    @Composable
    operator fun invoke() = content()
}
