package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.StoryLine
import hd.engine.Chart
import hd.engine.Side

/** Раскрывашки истории: строка узла личности (вне глубокого режима) и цвета взгляда. */
class IntegrityStoryContent(
    private val deep: Boolean,
    private val story: StoryLine,
    private val chart: Chart,
) {
    @Composable fun Content() {
        // The personality node line appears only outside deep mode. The view colours always
        // follow.
        if (!deep) TextPart(null, nodeLine(story.view.line, Side.PERSONALITY))

        ViewColors(chart, story)
    }
}
