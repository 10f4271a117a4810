/*
 * Renders a group of centers as one collapsible table-of-contents section. tocHead, keyed by the
 * given key, drives the chevron header. While open, an animated padded column lists one CenterFold
 * per center, and each fold has its own nested header state. An empty list shows a single muted
 * line instead.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.engine.Center

/** Body of a [CenterGroup]: one fold per center, a muted line when there are none. */
private class CenterGroupContent(val centers: List<Center>, val view: CentersView) {
    @Composable
    fun Content() {
        if (centers.isEmpty()) {
            Text("", color = Palette.textMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
        }
        // Each center gets its own fold, and through it its own tocHead entry keyed by that
        // center's id.
        centers.forEach { center ->
            CenterFold(center, view)
        }
    }
}

/** Группа центров под шевроном раздела оглавления ([key]): по складке [CenterFold] на центр. */
@Composable
internal fun CenterGroup(title: String, key: String, centers: List<Center>, view: CentersView) {
    val head = tocHead(key, title)
    // Passes 16 and true here, where CenterFold passes 15 and false for its center headers.
    Chevroned(title, head.open, head.toggle, head.anchor, 16, true, shape = head.shape)
    AnimatedVisibility(head.open, Modifier.tocClip(), enter = expandVertically(tween(200), clip = false), exit = shrinkVertically(tween(160), clip = false)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            TocBody(head) { CenterGroupContent(centers, view).Content() }
        }
    }
}
