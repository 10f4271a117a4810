/*
 * Bundles a title, chart view, time zone, birth info, place list, note and hint texts, a saved
 * chart, their callbacks and size and padding values into a two-argument function for
 * chartsScreenBody6.
 */
package hd.app.screens

import androidx.compose.runtime.Composer
import hd.app.data.ChartView
import hd.app.data.SavedChart
import java.time.ZoneId

private class ChartsScreenComposable6(
    private val title: String,
    private val view: ChartView,
    private val zone: ZoneId,
    private val info: BirthInfo,
    private val places: List<*>,
    private val label: String,
    private val onPlace: Any?,
    private val onZone: Any?,
    private val note: String,
    private val onNote: Any?,
    private val hint: String,
    private val chart: SavedChart,
    private val onChart: Any?,
    private val width: Int,
    private val height: Int,
    private val padding: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * The captured values go first in declaration order, then the first argument as a Composer and
     * the second as an Int; other types make the casts throw.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = chartsScreenBody6(title, view, zone, info, places, label, onPlace, onZone, note, onNote, hint, chart, onChart, width, height, padding, p1 as Composer, p2 as Int)
}
