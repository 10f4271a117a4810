/*
 * Bundles a saved chart, its engine chart, scale, size and callbacks with their enabling flags
 * into a two-argument function. Invoking it passes the captured values, in declaration order, to
 * chartsScreenBody15, followed by the first argument cast to Composer and the second cast to Int.
 */
package hd.app.screens

import androidx.compose.runtime.Composer
import hd.app.data.SavedChart
import hd.engine.Chart

private class ChartsScreenComposable15(
    private val chart: SavedChart,
    private val engineChart: Chart?,
    private val scale: Float,
    private val onPick: Any?,
    private val pickable: Boolean,
    private val onSelect: Any?,
    private val selectable: Boolean,
    private val onEdit: Any?,
    private val editable: Boolean,
    private val onDelete: Any?,
    private val deletable: Boolean,
    private val onShare: Any?,
    private val onOpen: Any?,
    private val content: Any?,
    private val width: Int,
    private val height: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * A first argument that is not a Composer, or a second that is null or not an Int, makes the
     * cast throw.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = chartsScreenBody15(chart, engineChart, scale, onPick, pickable, onSelect, selectable, onEdit, editable, onDelete, deletable, onShare, onOpen, content, width, height, p1 as Composer, p2 as Int)
}
