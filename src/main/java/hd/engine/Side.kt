package hd.engine

/**
 * В какой фигуре стоит активация: личности или дизайна.
 */
enum class Side {
    /**
     * Statistics.of(activations, side) filters activations by this value.
     */
    PERSONALITY,
    DESIGN,
}
