package hd.app.data

/**
 * What is shown: a single chart, a couple of charts, a chart's cycle, or the group.
 */
sealed interface Shown {
    data class Chart(val chart: SavedChart) : Shown
    data class Couple(val a: SavedChart, val b: SavedChart) : Shown
    data class Cycle(val chart: SavedChart, val cycle: String) : Shown
    /**
     * Group carries no data, so one object serves every use.
     */
    data object Group : Shown
}
