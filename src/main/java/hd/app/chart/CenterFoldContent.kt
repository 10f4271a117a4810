package hd.app.chart

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.engine.Center

/** Body of a [CenterFold]: the text of its center. */
private class CenterFoldContent(val center: Center, val view: CentersView) {
    @Composable
    fun Content() = CenterText(
        center, view,
        Modifier.padding(start = 4.dp, end = 4.dp, bottom = 14.dp),
    )
}
