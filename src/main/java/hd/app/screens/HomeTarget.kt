/*
 * Sealed set of destinations a home pill can lead to; each variant carries a string tab or an
 * integer page, and Chart also carries a nullable mode.
 */
package hd.app.screens

sealed interface HomeTarget {
    data class Now(val tab: String) : HomeTarget

    data class Chart(val mode: ChartMode?, val tab: String) : HomeTarget

    data class Cycles(val tab: String) : HomeTarget

    data class Pair(val page: Int) : HomeTarget

    data class Dream(val page: Int) : HomeTarget
}
