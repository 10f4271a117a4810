/*
 * Animates the pager to the position that compositeScreenAt finds for the target's page within the
 * pages list.
 */
package hd.app.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPage(
    pager: PagerState,
    target: DetailTarget,
    pages: List<Int>
) {
    val ind = compositeScreenAt(pages, target.page)
    pager.animateScrollToPage(ind)
}
