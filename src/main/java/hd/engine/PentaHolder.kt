package hd.engine

/** A member holding a gate, through which activations. */
data class PentaHolder(val member: Int, val activations: List<Activation>) {
    /**
     * Distinct lines in ascending order; empty when there are no activations.
     */
    val lines: List<Int> get() = activations.map { it.line }.distinct().sorted()
}
