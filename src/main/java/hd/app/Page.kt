/*
 * Defines the closed set of navigation targets. Each case is an immutable value holding the
 * charts, tabs or requests its screen needs. A when over Page can therefore be checked for
 * exhaustiveness, and targets compare by value.
 */
package hd.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import hd.app.chart.GateRequest
import hd.app.data.Folder
import hd.app.data.SavedChart
import hd.app.screens.ChartMode

/** Typed navigation targets. */
sealed interface Page {
    data class Now(val tab: String) : Page

    /** mode and tab decide how the chart opens. */
    data class Open(
        val chart: SavedChart,
        val mode: ChartMode? = null,
        val tab: String? = null,
    ) : Page

    data class Edit(val chart: SavedChart?, val then: AddThen? = null) : Page
    data class FolderName(val folder: Folder?) : Page
    data class Composite(
        val a: SavedChart,
        val b: SavedChart,
        val transits: Boolean = false,
        val page: Int = 0,
    ) : Page
    data class Penta(val charts: List<SavedChart>) : Page
    /**
     * shown is declared in the class body, so equals, hashCode and copy ignore it. Two Cycles with
     * the same chart and tab are equal even if shown differs, and a copy starts again at
     * "awakening".
     */
    data class Cycles(val chart: SavedChart, val tab: String? = null) : Page {
        /** Currently shown cycle; not part of equality. */
        val shown: MutableState<String> = mutableStateOf("awakening")
    }
    data class Dream(
        val chart: SavedChart,
        val portals: Boolean = false,
        val page: Int = 0,
    ) : Page
    data class BuyPdf(val chart: SavedChart, val second: SavedChart? = null) : Page
    data object PickClose : Page
    data class PickPerson(val selfId: String?) : Page

    /**
     * Gate and Cell hold the same GateRequest type but are distinct classes, so they never compare
     * equal to each other.
     */
    data class Gate(val request: GateRequest) : Page
    data class Cell(val request: GateRequest) : Page

    data class Subscribe(val start: SavedChart?) : Page
}
