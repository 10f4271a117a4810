package hd.engine

/** One planet's gate activation. */
data class Activation(val planet: Planet, val side: Side, val position: Position) {
    /**
     * Gate and line are read from the position, so they always agree with it.
     */
    val gate get() = position.gate
    val line get() = position.line
}
