/*
 * Turns a per-item key function into a per-index one by reading the item at that index from items.
 */
package hd.app.screens

class PickRowsItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
