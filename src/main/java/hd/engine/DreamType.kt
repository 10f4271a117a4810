package hd.engine

/** Тип в дреме. */
enum class DreamType {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes any sorting by type.
     */
    MANIFESTOR,
    GENERATOR,
    PROJECTOR,
    REFLECTOR,
}
