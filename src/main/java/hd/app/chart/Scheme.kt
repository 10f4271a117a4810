/*
 * Describes a square of four corner bases around a center, with a name for each wall. It turns an
 * orientation into a one-line Russian label, looking up the wall between two base numbers.
 */
package hd.app.chart

import hd.app.data.BaseMatrix
import hd.app.data.Orientation
import hd.app.data.OrientationKind

class Scheme(
    val title: String,
    val matrix: BaseMatrix,
    val center: SchemeBase,
    /** Четыре угловые базы: 0 и 1 сверху, 2 и 3 снизу. */
    val corners: List<SchemeBase>,
    val top: String,
    val left: String,
    val right: String,
    val bottom: String,
) {
    /** Стороны квадрата: (сосед A, сосед B, название стены). */
    val sides = listOf(
        Triple(0, 1, top),
        Triple(0, 2, left),
        Triple(1, 3, right),
        Triple(2, 3, bottom),
    )

    /**
     * Matches corner numbers as an unordered pair, so edgeName(3, 1) finds the same wall as (1,
     * 3); diagonal pairs give null.
     */
    fun edgeName(a: Int, b: Int): String? = sides
        .firstOrNull { (i, j, _) -> setOf(corners[i].number, corners[j].number) == setOf(a, b) }
        ?.third

    /** Однострочное описание ориентации. */
    fun describe(o: Orientation): String {
        val b = o.bases.sorted()
        return when (o.kind) {
            OrientationKind.SINGLE -> "${o.kind.title} · база ${b[0]}"
            OrientationKind.BINARY -> "${o.kind.title} ${b[0]}–${b[1]} · " +
                (edgeName(b[0], b[1])?.let { "ребро «$it»" } ?: "связь с центром")
            OrientationKind.SEPARATED -> "${o.kind.title} ${b[0]} и ${b[1]} · без прямой связи"
            // Removing the focus from the sorted bases leaves the two ends, which are printed
            // around it.
            OrientationKind.FOCUSED -> o.focus?.let { f ->
                (b - f).let { "${o.kind.title} ${it[0]}–$f–${it[1]} · фокус $f" }
            } ?: "${o.kind.title} ${b.joinToString(", ")}"
        }
    }
}
