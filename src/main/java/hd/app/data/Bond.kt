package hd.app.data

/**
 * How a position's colour meets a reading colour.
 */
enum class Bond(val title: String) {
    /**
     * Declaration order matters: withRegime and withPlace sort by ordinal, so resonance comes
     * before harmony.
     */
    RESONANCE("резонанс"),
    HARMONY("гармония"),
    DISSONANCE("диссонанс");

    /** Every bond but dissonance counts as linked. */
    val linked get() = this != DISSONANCE

    companion object {
        /** Resonance on equal colours, harmony three apart, dissonance otherwise. */
        fun of(color: Int, to: Int) = when {
            // Symmetric in its arguments: colours 1 and 4 give harmony either way round.
            color == to -> RESONANCE
            (color - to).let { if (it < 0) -it else it } == 3 -> HARMONY
            else -> DISSONANCE
        }
    }
}
