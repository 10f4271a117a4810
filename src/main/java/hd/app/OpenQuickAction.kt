/*
 * Packs the state needed to open a quick view into a one-argument function value, so a caller
 * supplies only the Quick that was picked.
 */
package hd.app

import androidx.compose.runtime.MutableState

import hd.app.data.SavedChart
import hd.app.screens.PageStack
import hd.app.screens.Quick

class OpenQuickAction(
    private val mine: SavedChart?,
    private val pages: PageStack<Page>,
    private val activeQuick: Quick?,
    private val top: Page?,
    private val shownPage: Page?,
    private val close: SavedChart?,
    private val tab: MutableState<Tab>,
    private val homeBranch: MutableState<String?>,
) : (Quick) -> Unit {
    override fun invoke(quick: Quick) {
        // The argument order differs from the constructor's, with close placed right after mine.
        // Plain values are fixed at construction, while tab and homeBranch are shared mutable
        // state.
        openQuick(mine, close, quick, pages, activeQuick, top, shownPage, tab, homeBranch)
    }
}
