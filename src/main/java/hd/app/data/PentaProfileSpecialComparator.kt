/*
 * Orders pairs by ascending second value and ignores the first component.
 */
package hd.app.data

/**
 * По возрастанию [Pair.second].
 */
class PentaProfileSpecialComparator : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int =
        compareValues(a.second, b.second)
}
