package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import hd.app.theme.Palette
import kotlinx.coroutines.delay

/** A foldable section with a chevron title and animated show/hide. A positive `focus` opens
 *  the section and scrolls it into view (see [focusOn]). `initially` opens it once on first
 *  entry (see [OpenOnce]). `big` enlarges the title, paddings and spacing and gives the
 *  section its own [QuestionSlot], unless `hideSlot` is set. `divider` draws a line below. */
@Composable fun PairFold(title: String, key: String, big: Boolean = false,
                          suffix: String? = null, initially: Boolean = false,
                          focus: Int = 0, divider: Boolean = true,
                          hideSlot: Boolean = false, content: @Composable () -> Unit) {
    val head = tocHead(key, title)
    OpenOnce(head, key, initially)
    // A positive focus opens the section if it is closed
    LaunchedEffect(focus) { if (focus > 0 && !head.open) head.toggle() }
    // The slot is recreated whenever big or hideSlot changes.
    val slot = remember(big, hideSlot) { if (big && !hideSlot) QuestionSlot() else null }
    // Non-big sections pass on the enclosing section's slot
    val pane = if (big) slot else LocalQuestionSlot.current
    Column(Modifier.fillMaxWidth().focusOn(focus)
        .then(if (slot != null) Modifier.onGloballyPositioned { slot.root = it } else Modifier)) {
        Chevroned(title, head.open, head.toggle, head.anchor.padding(top = if (big) 6.dp else 0.dp), if (big) 17 else 14, big, suffix, head.shape)
        AnimatedVisibility(head.open, Modifier.tocClip(), enter = expandVertically(tween(200), clip = false), exit = shrinkVertically(tween(160), clip = false)) {
            Column(Modifier.fillMaxWidth().padding(start = 4.dp, end = if (big) 0.dp else 4.dp, bottom = if (big) 14.dp else 12.dp),
                verticalArrangement = Arrangement.spacedBy(if (big) 10.dp else 12.dp)) {
                CompositionLocalProvider(LocalQuestionSlot provides pane) {
                    TocBody(head) { content() }
                }
            }
        }
        if (divider) HorizontalDivider(color = Palette.outline)
    }
}

/** Opens the section once on its first entry when `initially` is set. The saved flag keeps a
 *  section the user closed from being reopened, also across save/restore. Sections with
 *  `initially` are also registered in [PageMarks.opened]. */
@Composable fun OpenOnce(head: TocHead, key: String, initially: Boolean) {
    // The flag is keyed by the section key and saved, so a section the user closed stays closed
    // after recreation instead of being reopened by `initially`.
    val entered = rememberSaveable(key + "-started") { mutableStateOf(false) }
    // This runs on every recomposition, not once, because it sits outside the effect.
    if (initially) LocalPageMarks.current?.opened?.add(head.id)
    LaunchedEffect(head.id) {
        if (entered.value) return@LaunchedEffect
        // Set before toggling, so this effect never opens the section twice.
        entered.value = true
        if (initially && !head.open) head.toggle()
    }
}

/** Scrolls this element into view after a short delay whenever `focus` becomes positive. */
@Composable fun Modifier.focusOn(focus: Int): Modifier {
    val requester = remember { BringIntoViewRequester() }
    LaunchedEffect(focus) {
        if (focus > 0) {
            // The delay outlasts the 200 ms expand in PairFold, so the scroll targets the opened
            // height.
            delay(350L)
            requester.bringIntoView()
        }
    }
    return bringIntoViewRequester(requester)
}
