package hd.app.data

import hd.engine.Planet

/** One slow planet's entry, as read from the in-world resource. */
data class OuterSide(
    val planet: Planet,
    val gate: Int,
    val line: Int,
    val exalted: Boolean,
    val state: State,
    val lastFrom: Int?,
    val lastTo: Int?,
    val until: Int?,
    val next: Int?,
) {
    /**
     * States are matched by uppercasing the resource's state word, so an unknown word throws.
     */
    enum class State {
        ABSENT,
        NOW,
        PRESENT,
    }
}
