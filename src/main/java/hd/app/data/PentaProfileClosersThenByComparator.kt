package hd.app.data

/**
 * При равенстве по [base] сравнивает позицию первого элемента [Pair.second] в [weight].
 */
class PentaProfileClosersThenByComparator(
    private val base: Comparator<Pair<*, List<Any?>>>,
    private val weight: List<Any?>,
) : Comparator<Pair<*, List<Any?>>> {
    override fun compare(a: Pair<*, List<Any?>>, b: Pair<*, List<Any?>>): Int =
        base.compare(a, b).let {
            // On a tie, first() throws on an empty list. Items absent from weight get index -1 and
            // sort first.
            if (it != 0) it
            else compareValues(weight.indexOf(a.second.first()), weight.indexOf(b.second.first()))
        }
}
