/*
 * Animates the pager to a summary target: SUMMARY_PAGES maps the target to a page number, and
 * compositeScreenAt locates that number in pages.
 */
package hd.app.screens

import androidx.compose.foundation.pager.PagerState
import hd.app.chart.SummaryTarget

internal suspend fun scrollToSummary(
    pager: PagerState,
    target: SummaryTarget,
    pages: List<Int>
) {
    // Map.getValue throws NoSuchElementException when the target has no entry in SUMMARY_PAGES.
    val ind = compositeScreenAt(pages, SUMMARY_PAGES.getValue(target))
    pager.animateScrollToPage(ind)
}
