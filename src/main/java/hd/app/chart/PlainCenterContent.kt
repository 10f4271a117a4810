/*
 * Renders centers as a flat list of chevron folds with no table of contents. At most one fold is
 * chosen open at a time unless LocalFoldsOpen forces all of them open. An open body shows the
 * center's text and then a fold end marker.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.Names

/** Animated body of a center in [PlainCenters]: its text, then the fold end. */
private class PlainCenterContent(val center: Center, val view: CentersView) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        CenterText(
            center, view,
            Modifier.padding(start = 4.dp, end = 4.dp, bottom = 14.dp),
        )
        FoldEnd(center.name)
    }
}

/** Центры простым списком, без оглавления: открыта одна складка, открытие следующей закрывает прежнюю. */
@Composable
internal fun PlainCenters(centers: List<Center>, view: CentersView) {
    // Holds the chosen center's name, or null when none is chosen. For example, tapping B while A
    // is open sets it to B, which closes A. Saveable state keeps it across recreation.
    var fold by rememberSaveable { mutableStateOf<String?>(null) }
    centers.forEach { center ->
        val open = LocalFoldsOpen.current || fold == center.name
        // Tapping an open fold clears the choice. So while LocalFoldsOpen is true, a tap only
        // resets the chosen name, and every fold stays shown.
        Chevroned(Names.of(center), open, { fold = if (open) null else center.name }, Modifier.foldStart(center.name, fold == center.name, true), 15, false)
        AnimatedVisibility(open, enter = expandVertically(tween(200)), exit = shrinkVertically(tween(160))) {
            with(PlainCenterContent(center, view)) { Content() }
        }
        HorizontalDivider(color = Palette.outline)
    }
}
