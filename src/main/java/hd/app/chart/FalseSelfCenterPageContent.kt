/*
 * Draws one page for a single open center: the always-shown table of contents, then that center's
 * gate groups.
 */
package hd.app.chart

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import hd.app.data.OpenCenter

private class FalseSelfCenterPageContent(private val openCenters: List<OpenCenter>, private val page: Int) {
    @Composable
    operator fun invoke(tocPage: ColumnScope) {
        TocAlwaysShown()
        // The page must be a valid index into openCenters, or the lookup throws.
        GateGroups(openCenters[page])
    }
}
