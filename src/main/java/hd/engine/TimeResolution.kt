package hd.engine

/**
 * Результат разрешения времени.
 */
enum class TimeResolution {
    EXACT,

    /**
     * Callers must handle all three outcomes, not just EXACT.
     */
    AMBIGUOUS,

    SKIPPED,
}
