package hd.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Tiny cross-screen signal. A request to open the weather screen is
 * recorded here, and the screen that owns the forecast acts on it.
 */
object WeatherLink {
    var pending: Int? = null

    var requested by mutableStateOf(false)

    var tab: Int = 1

    /** Bumped on every request, so the observer has a key to watch even
     *  when two taps target the same tab. */
    var opened by mutableStateOf(0)

    var season by mutableStateOf<Int?>(null)

    /**
     * The plain vars tab and pending are set before the state writes, so an observer woken by
     * opened or requested reads the new tab.
     */
    fun open() {
        tab = 1
        pending = 1
        opened++
        requested = true
    }

    /** Asks for tab 2, with [first] as the season to show. */
    fun openSeason(first: Int) {
        tab = 2
        pending = 2
        // Only this path sets season; open() leaves the last season in place.
        season = first
        opened++
        requested = true
    }
}
