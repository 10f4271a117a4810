package hd.app.data

/**
 * Which side of a chart is read: personality, design or both.
 */
enum class GateSide(val id: String) {
    /**
     * BOTH reads personality and design together; ids are the lowercase names.
     */
    PERSONALITY("personality"),
    DESIGN("design"),
    BOTH("both"),
}
