package hd.app.chart

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.engine.Center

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
