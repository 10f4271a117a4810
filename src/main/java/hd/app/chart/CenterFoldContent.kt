/*
 * Renders one center as a collapsible fold: tocHead, keyed by the center's id and name, supplies
 * the open flag, toggle, anchor and shape for the chevron header. While open, an animated body
 * wrapped in TocBody shows the center's text, and a divider always follows.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.Names

/** Body of a [CenterFold]: the text of its center. */
private class CenterFoldContent(val center: Center, val view: CentersView) {
    @Composable
    fun Content() = CenterText(
        center, view,
        Modifier.padding(start = 4.dp, end = 4.dp, bottom = 14.dp),
    )
}

/** Центр под шевроном: по нажатию раскрывается его текст. */
@Composable
internal fun CenterFold(center: Center, view: CentersView) {
    val head = tocHead("center-${subjectId(center)}", Names.of(center))
    Chevroned(Names.of(center), head.open, head.toggle, head.anchor, 15, false, shape = head.shape)
    // Expanding takes 200 ms and shrinking 160 ms, and neither transition clips by itself; the
    // clip modifier sits on the container instead.
    AnimatedVisibility(head.open, Modifier.tocClip(), enter = expandVertically(tween(200), clip = false), exit = shrinkVertically(tween(160), clip = false)) {
        TocBody(head) { CenterFoldContent(center, view).Content() }
    }
    HorizontalDivider(color = Palette.outline)
}
