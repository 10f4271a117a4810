/*
 * Adapts an item-based contentType function to an index-based one by looking up the chart at that
 * index.
 */
package hd.app.screens

import hd.app.data.SavedChart

private class ChartRowsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<SavedChart>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val chart = items[index]
        return contentType(chart)
    }
}
