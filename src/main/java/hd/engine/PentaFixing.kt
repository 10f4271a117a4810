package hd.engine

/** A fixing attached to one gate: target, gate, line, the hit, and the lines it comes from. */
data class PentaFixing(
    val to: Int,
    val gate: Int,
    val line: Int,
    val hit: FixingHit,
    val from: Set<Int>,
) {
    /**
     * Delegates to hit, so kind and hit never disagree.
     */
    val kind: FixingKind get() = hit.kind
}
