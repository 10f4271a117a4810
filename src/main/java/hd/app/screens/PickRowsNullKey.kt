/*
 * A function that returns null for any item, whatever value is passed in.
 */
package hd.app.screens

object PickRowsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
