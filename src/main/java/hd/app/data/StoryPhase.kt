package hd.app.data

/**
 * Act of the life story that an age falls into, bounded by the saturn, turn and
 * kiron ages.
 */
enum class StoryPhase(val key: String) {
    /** Before saturn. */
    BEFORE("before"),

    /** From saturn up to the turn. */
    SCENE("scene"),

    /** Around the turn itself. */
    TURN("turn"),

    /** From the turn up to kiron. */
    VIEW("view"),

    /** From kiron on. */
    AFTER("after");

    companion object {
        /** Which act fits this age. */
        fun of(age: Double, saturn: Double, turn: Double, kiron: Double): StoryPhase =
            when {
                // Order matters: the saturn and kiron bounds are checked before the turn window,
                // so an age within three years of the turn but past kiron is AFTER.
                age < saturn -> BEFORE
                age >= kiron -> AFTER
                // The turn spans 3 years on either side of the turn age.
                age in (turn - 3.0)..(turn + 3.0) -> TURN
                // Reached only below turn - 3. With turn 40, 36.9 is SCENE, 37 to 43 is TURN and
                // above 43 is VIEW.
                age < turn -> SCENE
                else -> VIEW
            }
    }
}
