package hd.app.chart

import hd.app.data.Bond
import hd.app.data.PlanetRow

import kotlin.Pair

/** One cell of the chart grid: a planet row shown under [title], with an optional color, its marks,
 *  an optional caption and whether the cell is drawn dimmed. */
class GridItem(val key: String, val title: String, val row: PlanetRow, val color: Int?,
               val marks: List<Pair<String, Bond>>, val caption: String? = null,
               val dim: Boolean = false)
