/*
 * Sorts bonds from highest to lowest pull.
 */
package hd.app.data

/**
 * Связи по убыванию [PentaProfile.Bond.pull].
 */
class PentaProfileBondPullComparator : Comparator<PentaProfile.Bond> {
    /**
     * Passing b before a reverses compareValues, giving descending order.
     */
    override fun compare(a: PentaProfile.Bond, b: PentaProfile.Bond): Int =
        compareValues(b.pull, a.pull)
}
