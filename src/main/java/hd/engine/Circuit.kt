/*
 * Assigns every circuit to its circuit group; ChartShares picks out INTEGRATION channels to count
 * their gates apart from the groups.
 */
package hd.engine

//region Моторы и контуры
enum class Circuit(val group: CircuitGroup) {
    KNOWING(CircuitGroup.INDIVIDUAL),
    CENTERING(CircuitGroup.INDIVIDUAL),
    INTEGRATION(CircuitGroup.INDIVIDUAL),
    UNDERSTANDING(CircuitGroup.COLLECTIVE),
    SENSING(CircuitGroup.COLLECTIVE),
    EGO(CircuitGroup.TRIBAL),
    DEFENSE(CircuitGroup.TRIBAL),
}
//endregion
