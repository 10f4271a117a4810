/*
 * Zero-argument callback that passes its captured chart to onDelete when invoked.
 */
package hd.app.screens

import hd.app.data.SavedChart

internal class ChartRowDelete(
    private val onDelete: (SavedChart) -> Unit,
    private val chart: SavedChart,
) : () -> Unit {
    override fun invoke() {
        onDelete(chart)
    }
}
