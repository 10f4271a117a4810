/*
 * Builds a tabbed screen: a tab strip, an optional header, and a horizontal pager whose pages come
 * from the caller. TabPager and TabStrip share one PagerState. The pager's current page picks the
 * highlighted tab, and a tab tap calls back to animate the pager, so the two stay in step without
 * any other shared state. Mouse drags over the pager are summed while the drag runs and turned
 * into at most one page step when it ends.
 */
package hd.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import kotlinx.coroutines.launch

/** Horizontal mouse drag distance that flips to the next or previous tab. */
private const val MOUSE_FLIP = 80f

/**
 * Horizontal pager with a tab strip above it. The strip is shown when there is
 * more than one title or [alwaysShowTabs] is set; [header] is placed between the
 * strip and the pages. If no [state] is given, a pager state starting at
 * [initialPage] is remembered here.
 *
 * Besides the pager's own swipe handling, a horizontal mouse drag of more than
 * [MOUSE_FLIP] pixels flips to the next or previous page.
 */
@Composable
fun TabPager(
    titles: List<String>,
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit = {},
    alwaysShowTabs: Boolean = false,
    initialPage: Int = 0,
    icons: Map<Int, @Composable (Color) -> Unit> = emptyMap(),
    state: PagerState? = null,
    content: @Composable (page: Int) -> Unit,
) {
    // A caller-supplied state takes over fully, so initialPage is then ignored and the page count
    // is whatever that state was built with. The remembered state reads titles.size through its
    // page-count lambda.
    val pagerState = state ?: rememberPagerState(initialPage) { titles.size }
    // animateScrollToPage suspends, so tab taps and mouse flips both launch it in this
    // composition-bound scope rather than calling it inline.
    val scope = rememberCoroutineScope()
    Column(
        modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With a single title and alwaysShowTabs false, no strip is drawn, but the header below is
        // still placed.
        if (alwaysShowTabs || titles.size > 1) {
            TabStrip(titles, pagerState.currentPage, icons) { p ->
                scope.launch { pagerState.animateScrollToPage(p) }
            }
        }
        header()
        // Horizontal mouse drag = next/prev tab. Only mouse movement is
        // accumulated, so touch drags never flip a page here.
        val mouseDrag = remember { mutableStateOf(0f) }
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Keyed on Unit, so the detector is installed once. onDragStart zeroes the
                    // sum, so each gesture is judged only by its own mouse movement.
                    detectHorizontalDragGestures(
                        onDragStart = { mouseDrag.value = 0f },
                        onHorizontalDrag = { change, amount ->
                            if (change.type == PointerType.Mouse) mouseDrag.value += amount
                        },
                        onDragEnd = {
                            val delta = when {
                                // Negative sums mean the pointer moved left. For example, a total
                                // of -120 gives delta 1 and page 2 goes to 3, while a total of 50
                                // gives 0 and nothing is launched. The comparisons are strict, so
                                // exactly 80 does not flip.
                                mouseDrag.value < -MOUSE_FLIP -> 1   // dragged left -> next tab
                                mouseDrag.value > MOUSE_FLIP -> -1   // dragged right -> prev tab
                                else -> 0
                            }
                            val target = pagerState.currentPage + delta
                            if (target != pagerState.currentPage) {
                                scope.launch {
                                    // The clamp keeps the target inside the pages. Dragging right
                                    // on page 0 gives -1, which differs from the current page and
                                    // so launches, but it is clamped back to 0.
                                    pagerState.animateScrollToPage(target.coerceIn(0, titles.lastIndex))
                                }
                            }
                        },
                    )
                },
            verticalAlignment = Alignment.Top,
            key = { it },
        ) { page ->
            content(page)
        }
    }
}

/**
 * Draws a horizontally scrolling row of labels. selected only controls highlighting and scrolling;
 * changing the selection is left to the caller through onSelect.
 */
@Composable
fun TabStrip(
    names: List<String>,
    selected: Int,
    icons: Map<Int, @Composable (Color) -> Unit> = emptyMap(),
    onSelect: (Int) -> Unit,
) {
    val listState = rememberLazyListState()
    // Restarts whenever selected changes. animateScrollToItem brings the item to the start of the
    // row, so selected 5 scrolls item 4 to the front, and selected 0 or 1 both scroll to item 0.
    LaunchedEffect(selected) {
        // Keep the tab before the selected one visible.
        listState.animateScrollToItem((selected - 1).coerceAtLeast(0))
    }
    LazyRow(
        Modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) {
        itemsIndexed(names) { i, title ->
            val isSel = i == selected
            // IntrinsicSize.Max sizes the column to its widest child, the icon and label row. This
            // keeps the fillMaxWidth underline below exactly as wide as that row instead of
            // stretching.
            Column(
                Modifier
                    .clickable { onSelect(i) }
                    .padding(horizontal = 10.dp)
                    .width(IntrinsicSize.Max),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // One color serves both the label and the icon tint, so the two change together on
                // selection.
                val color = if (isSel) Palette.text else Palette.textMuted
                Row(
                    Modifier.padding(top = 10.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Optional tab icon, tinted the same as the label.
                    icons[i]?.let { icon ->
                        icon(color)
                        // The 6 dp gap is added only when an icon exists, so icon-less labels
                        // start flush.
                        Box(Modifier.width(6.dp))
                    }
                    Text(
                        title,
                        color = color,
                        fontSize = 14.sp,
                        fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
                // Every tab gets this 2 dp bar, transparent unless selected. All tabs therefore
                // keep the same height, and nothing shifts vertically when the selection moves.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(
                            if (isSel) Palette.text else Color.Transparent,
                            RoundedCornerShape(1.dp),
                        ),
                )
            }
        }
    }
    // Emitted after the LazyRow into the caller's layout. In TabPager's column this puts the
    // divider between the strip and the header.
    HorizontalDivider(color = Palette.outline)
}
