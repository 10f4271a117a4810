/*
 * Holds every argument compositeScreensLambda18 needs except the composer, so that call can be
 * stored and passed wherever a (Composer, Int) function is expected, then run later.
 */
package hd.app.screens

import androidx.compose.runtime.Composer
import hd.app.data.ChartView
import hd.app.data.CompositeView
import hd.app.data.SavedChart

/**
 * Nothing here is computed or changed; each captured value is handed on exactly as given at
 * construction.
 */
class CompositeScreensExternalSyntheticLambda18(
    private val index: Int,
    private val picked: SavedChart,
    private val other: SavedChart,
    private val view: ChartView,
    private val view1: ChartView,
    private val compositeView: CompositeView,
    private val count: Int,
    private val total: Int,
    private val onPick: (Any?) -> Any?,
    private val onSelect: (Any?) -> Any?,
    private val onAction: (Any?) -> Any?,
    private val onOpen: (Any?) -> Any?,
    private val onClose: (Any?) -> Any?,
    private val enabled: Boolean,
    private val extra1: Int,
    private val extra2: Int,
    private val extra3: Int
) : (Composer, Int) -> Any {
    /**
     * Forwards the stored values in constructor order, followed by the composer and the changed
     * value, and returns whatever compositeScreensLambda18 returns.
     */
    override fun invoke(composer: Composer, changed: Int): Any {
        return compositeScreensLambda18(index, picked, other, view, view1, compositeView, count, total, onPick, onSelect, onAction, onOpen, onClose, enabled, extra1, extra2, extra3, composer, changed)
    }
}
