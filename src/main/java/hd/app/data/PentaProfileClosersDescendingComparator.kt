/*
 * Puts pairs with longer second lists first and ignores the first component.
 */
package hd.app.data

/**
 * По убыванию длины списка [Pair.second].
 */
class PentaProfileClosersDescendingComparator : Comparator<Pair<*, List<Any?>>> {
    override fun compare(a: Pair<*, List<Any?>>, b: Pair<*, List<Any?>>): Int =
        compareValues(b.second.size, a.second.size)
}
