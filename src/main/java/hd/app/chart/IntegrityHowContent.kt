/*
 * Puts the fixed LinkTexts.how explanation first, then passes the chart view, link, story and the
 * onCell tap callback straight to Layout beneath it.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.ChartView
import hd.app.data.Integrity
import hd.app.data.LinkTexts
import hd.app.data.StoryLine

/** Раскрывашки с пояснением, как устроена связь, и её раскладкой. */
class IntegrityHowContent(
    private val view: ChartView,
    private val link: Integrity,
    private val story: StoryLine,
    private val onCell: (GateRequest) -> Unit,
) {
    @Composable fun Content() {
        Texted(LinkTexts.how)
        Layout(view, link, story, onCell)
    }
}
