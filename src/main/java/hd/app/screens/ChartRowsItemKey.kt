/*
 * Adapts an item-based key function to an index-based one, reading the chart at the given index
 * first.
 */
package hd.app.screens

import hd.app.data.SavedChart

private class ChartRowsItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<SavedChart>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val chart = items[index]
        return key(chart)
    }
}
