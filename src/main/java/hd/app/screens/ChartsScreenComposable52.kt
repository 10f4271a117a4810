/*
 * Captures lists of items, options and labels, several callbacks and a size, and on invocation
 * forwards them to chartsScreenBody52 with the first argument cast to Composer and the second to
 * Int.
 */
package hd.app.screens

import androidx.compose.runtime.Composer

private class ChartsScreenComposable52(
    private val items: List<*>,
    private val options: List<*>,
    private val onSelectItem: Any?,
    private val onDismiss: Any?,
    private val onChange: Any?,
    private val onRemove: Any?,
    private val onReset: Any?,
    private val onConfirm: Any?,
    private val onNavigate: Any?,
    private val labels: List<*>,
    private val width: Int,
    private val height: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? = chartsScreenBody52(items, options, onSelectItem, onDismiss, onChange, onRemove, onReset, onConfirm, onNavigate, labels, width, height, p1 as Composer, p2 as Int)
}
