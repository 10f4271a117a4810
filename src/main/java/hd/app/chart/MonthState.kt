/*
 * Lists the four states a center can take over a month.
 */
package hd.app.chart

enum class MonthState {
    NEW,
    SLOW,
    OWN,
    HANGING,
}
