package hd.app.screens

import hd.app.data.SavedChart

private class ChartRowDelete(
    private val onDelete: (SavedChart) -> Unit,
    private val chart: SavedChart,
) : () -> Unit {
    /**
     * Forwards the captured chart to onDelete and leaves stripFor as it is.
     */
    override fun invoke() {
        onDelete(chart)
    }
}
