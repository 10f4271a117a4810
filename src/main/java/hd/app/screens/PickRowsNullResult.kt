/*
 * Ignores the chart it is given and always returns null, for every chart.
 */
package hd.app.screens

import hd.app.data.SavedChart

internal object PickRowsNullResult : (SavedChart) -> Any? {
    override fun invoke(chart: SavedChart): Any? = null
}
