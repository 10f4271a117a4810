package hd.app.data

import hd.engine.Side

/**
 * Which sides the page shows: both, one of them, or neither ([INVERSE]).
 */
enum class SideMode(val sides: Set<Side>) {
    BOTH(setOf(Side.PERSONALITY, Side.DESIGN)),
    PERSONALITY(setOf(Side.PERSONALITY)),
    DESIGN(setOf(Side.DESIGN)),
    /**
     * The empty set means neither side is shown.
     */
    INVERSE(emptySet());

    /** The next mode in the cycle BOTH → PERSONALITY → DESIGN → BOTH; with [inverse], DESIGN
     *  goes to INVERSE first. */
    fun next(inverse: Boolean): SideMode = when (this) {
        BOTH -> PERSONALITY
        PERSONALITY -> DESIGN
        // INVERSE is reached by cycling only when inverse is set.
        DESIGN -> if (inverse) INVERSE else BOTH
        INVERSE -> BOTH
    }

    /**
     * The mode after tapping [side]: from [INVERSE] the tapped side alone; a hidden side brings
     * back both; with both showing, the tapped side is hidden; tapping the only shown side brings
     * back both, or stays [INVERSE] when [inverse] is set.
     */
    fun toggle(side: Side, inverse: Boolean = false): SideMode =
        if (this == INVERSE) {
            // Any side other than DESIGN yields PERSONALITY.
            if (side == Side.DESIGN) DESIGN else PERSONALITY
        } else if (side !in sides) {
            BOTH
        } else if (sides.size > 1) {
            // Both showing: hide the tapped side, keep the other.
            if (side == Side.DESIGN) PERSONALITY else DESIGN
        } else if (!inverse) {
            // Hiding the only shown side would leave none, so both come back.
            BOTH
        } else INVERSE
}
