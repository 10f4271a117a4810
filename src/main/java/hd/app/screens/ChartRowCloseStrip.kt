/*
 * Closes any open row strip by clearing the shared stripFor state.
 */
package hd.app.screens

import androidx.compose.runtime.MutableState

internal class ChartRowCloseStrip(
    private val stripFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        stripFor.value = null
    }
}
