/*
 * Content-type function that ignores its item and always returns null.
 */
package hd.app.screens

private object ChartRowsNoContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
