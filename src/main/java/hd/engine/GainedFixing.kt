package hd.engine

/**
 * Приобретённая фиксация: ворота [to] получают в воротах [gate] линию [line]
 * по попаданию [hit]; [from] — от кого она пришла.
 */
data class GainedFixing(
    val to: Who,
    val gate: Int,
    val line: Int,
    val hit: FixingHit,
    val from: Set<Who>,
) {
    /**
     * Kind always comes from the hit, so the two cannot disagree.
     */
    val kind: FixingKind get() = hit.kind
}
