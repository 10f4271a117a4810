package hd.engine

/**
 * Состояние одной линии: прошла ли её фиксация экзальтации,
 * детримента — обеих или ни одной.
 */
data class LineState(
    val gate: Int,
    val line: Int,
    val exaltation: FixingHit?,
    val detriment: FixingHit?,
) {
    /** Линия фиксирована хотя бы одним домом. */
    val isFixed: Boolean get() = exaltation != null || detriment != null

    /** Линия фиксирована обоими домами. */
    val isBoth: Boolean get() = exaltation != null && detriment != null

    /** Все зафиксировавшие проходы (0, 1 или 2). */
    val hits: List<FixingHit>
        get() = listOfNotNull(exaltation, detriment)
}
