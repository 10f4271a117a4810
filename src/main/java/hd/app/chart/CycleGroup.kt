/*
 * Cycle groups, each paired with a lowercase string code.
 */
package hd.app.chart

enum class CycleGroup(val code: String) {
    FAST("fast"),
    SLOW("slow"),
    NODE("node"),
    SUNEARTH("sunearth"),
}
