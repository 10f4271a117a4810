package hd.app.data

import hd.engine.Chart
import hd.engine.VariableArrow

/**
 * What two charts have in common: which variable arrows point the same way, and whether the
 * environment and perspective lead with the same colour.
 */
class CommonGround private constructor(
    /** The arrows that point the same way in both charts, in [ARROWS] order. */
    val shared: List<String>,
    /** Whether the environment's leading position has the same colour. */
    val sameScene: Boolean,
    /** Whether the perspective's leading position has the same colour. */
    val sameSight: Boolean,
) {
    /** All arrows match. */
    val sameVariable: Boolean get() = shared.size == ARROWS.size

    /** No arrow matches. */
    val oppositeVariable: Boolean get() = shared.isEmpty()

    /** Both the place and the view arrows match. */
    val sameFamily: Boolean get() = "place" in shared && "view" in shared

    companion object {
        /** Names of the arrows of determination, environment, awareness and perspective. */
        val ARROWS = listOf("brain", "place", "mind", "view")

        /**
         * Must follow the order of ARROWS: of pairs the two lists by index, so a reorder here
         * would name the wrong arrows.
         */
        private fun Chart.ofArrows(): List<VariableArrow> = listOf(
            variables.determination, variables.environment,
            variables.awareness, variables.perspective,
        )

        /**
         * Arrows are compared by direction only. The two colour checks read the leading positions
         * of environment and perspective whether or not those arrows match.
         */
        fun of(a: Chart, b: Chart): CommonGround = CommonGround(
            ARROWS.filterIndexed { i, _ -> a.ofArrows()[i].arrow == b.ofArrows()[i].arrow },
            a.variables.environment.leading.position.color == b.variables.environment.leading.position.color,
            a.variables.perspective.leading.position.color == b.variables.perspective.leading.position.color,
        )
    }
}
