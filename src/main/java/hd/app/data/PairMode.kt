package hd.app.data

/** Which of the pair is shown: both, or either one alone. */
enum class PairMode {
    /**
     * Declaration order defines the next() cycle.
     */
    BOTH,
    FIRST,
    SECOND,
    ;

    /** BOTH → FIRST → SECOND → BOTH. */
    fun next() = entries[(ordinal + 1) % entries.size]
}
