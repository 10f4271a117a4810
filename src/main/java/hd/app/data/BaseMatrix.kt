package hd.app.data

import hd.engine.Side

/**
 * How the bases meet: a [center] base connected to every other, and four
 * [corners] forming a square whose sides are the only other connections.
 */
class BaseMatrix private constructor(
  /** The base connected to all others. */
  val center: Int,
  /** The four corner bases, in order around the square. */
  val corners: List<Int>,
) {
  /** The square's four sides, as pairs of corner bases. */
  val edges = listOf(0 to 1, 0 to 2, 1 to 3, 2 to 3).map { (i, j) -> corners[i] to corners[j] }

  /** The corner index of [base], or null when it is not a corner. */
  fun cornerOf(base: Int): Int? = corners.indexOf(base).takeIf { it >= 0 }

  /** Whether two different bases are joined: through the center, or by a side of
   * the square. */
  fun connected(a: Int, b: Int): Boolean =
    a != b && (a == center || b == center || edges.any { (x, y) -> x == a && y == b || x == b && y == a })

  companion object {
    // Sides 2–4, 2–1, 4–5 and 1–5. Pairs 2 and 5, and 4 and 1, are not connected.
    val DESIGN = BaseMatrix(
      center = 3,
      corners = listOf(2, 4, 1, 5),
    )

    // Sides 2–4, 2–3, 4–1 and 3–1. Pairs 2 and 1, and 4 and 3, are not connected.
    val PERSONALITY = BaseMatrix(
      center = 5,
      corners = listOf(2, 4, 3, 1),
    )

    /** The matrix for [side]. */
    fun of(side: Side): BaseMatrix = if (side == Side.DESIGN) DESIGN else PERSONALITY
  }
}
