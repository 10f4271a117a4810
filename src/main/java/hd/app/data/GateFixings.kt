package hd.app.data

/**
 * The fixed lines of a gate, split into exaltations and detriments.
 */
data class GateFixings(
    val exaltation: List<FixedLine>,
    val detriment: List<FixedLine>,
) {
    /**
     * True only when neither list has any line.
     */
    val isEmpty get() = exaltation.isEmpty() && detriment.isEmpty()
}
