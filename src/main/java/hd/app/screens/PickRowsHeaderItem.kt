/*
 * Adapts a header composable to the lazy item-content shape; the LazyItemScope argument is ignored
 * and only the header is drawn.
 */
package hd.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PickRowsHeaderItem(private val header: @Composable () -> Unit) {
    @Composable
    fun invoke(lazyItemScope: LazyItemScope) = header()
}
