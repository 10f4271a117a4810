/*
 * Orders saved charts by the instant of their moment, earliest first.
 */
package hd.app

import hd.app.data.SavedChart

private class MomentComparator : Comparator<SavedChart> {
    override fun compare(a: SavedChart, b: SavedChart): Int =
        compareValues(a.moment.instant, b.moment.instant)
}
