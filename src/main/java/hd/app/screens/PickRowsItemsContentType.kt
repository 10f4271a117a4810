/*
 * Turns a per-item content-type function into a per-index one by reading the item at that index
 * first.
 */
package hd.app.screens

class PickRowsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
