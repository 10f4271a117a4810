/*
 * Binds one chart to a click callback so a row can fire it without arguments.
 */
package hd.app.screens

import hd.app.data.SavedChart

internal class PickRowsClickAction(
    private val onClick: (SavedChart) -> Unit,
    private val chart: SavedChart
) : () -> Unit {
    override fun invoke() =
        onClick(chart)
}
