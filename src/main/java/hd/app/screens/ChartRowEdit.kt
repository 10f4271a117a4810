/*
 * Zero-argument callback that passes its captured chart to onEdit when invoked.
 */
package hd.app.screens

import hd.app.data.SavedChart

internal class ChartRowEdit(
    private val onEdit: (SavedChart) -> Unit,
    private val chart: SavedChart,
) : () -> Unit {
    override fun invoke() {
        onEdit(chart)
    }
}
