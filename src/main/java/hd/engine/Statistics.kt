/*
 * Builds a Distribution from activations by counting over gate-indexed lookup tables.
 */
package hd.engine

object Statistics {
    fun of(activations: List<Activation>): Distribution = Distribution(
        (1..6).associateWith { line -> activations.count { it.line == line } },
        CircuitGroup.entries.associateWith { g -> activations.count { GATE_GROUP[it.gate - 1] == g } },
        Quarter.entries.associateWith { q -> activations.count { GATE_QUARTER[it.gate - 1] == q } },
        activations.size,
        activations.map { it.gate }.toSet().size,
    )

    /** Статистика только по активациям одной стороны. */
    fun of(activations: List<Activation>, side: Side): Distribution =
        of(activations.filter { it.side == side })
}
