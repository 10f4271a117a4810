/*
 * Renders the body orientation story through TextStory: the main text, then two titled paragraphs
 * and one untitled paragraph, all chosen by the orientation.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import hd.app.data.Orientation
import hd.app.data.OrientationTexts

/** Рассказ об ориентации тела: основной текст и абзацы с подписями. */
@Immutable
internal class OrientationStory(private val body: Orientation) {
    @Composable
    operator fun invoke() = TextStory(
        OrientationTexts.body(body),
        "Где вашему телу хорошо" to OrientationTexts.place(body),
        "Способы быть в мире" to OrientationTexts.kind(body),
        null to OrientationTexts.shade(body),
    )
}
