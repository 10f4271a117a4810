package hd.engine

/**
 * Четверть, к которой относятся ворота.
 */
enum class Quarter {
    /**
     * Declaration order sets the key order of quarter statistics in JSON.
     */
    INITIATION,

    CIVILIZATION,

    DUALITY,

    MUTATION,
}
