package hd.app.data

/**
 * How one connection is read from your side, derived from its [Bond].
 */
enum class Pull(val key: String) {
    /** From [Bond.RESONANCE]. */
    OWN("own"),
    /** From [Bond.HARMONY]. */
    AWAY("away"),
    /** From [Bond.DISSONANCE]. */
    NONE("none");

    companion object {
        /** Pull of the bond from [color]'s side to [to]'s. */
        fun of(color: Int, to: Int): Pull = when (Bond.of(color, to)) {
            Bond.RESONANCE -> OWN
            Bond.HARMONY -> AWAY
            Bond.DISSONANCE -> NONE
        }
    }
}
