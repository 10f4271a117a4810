/*
 * States which gates close the link, then, behind a question, one text per closing pair, the
 * transit text and the gates now in the sky.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.Integrity
import hd.app.data.LinkTexts

/** Раскрывашки «как вы соединяетесь»: кто замыкает связь и что сейчас в этих воротах. */
class IntegrityLinkContent(
    private val link: Integrity,
    private val sky: List<String>,
) {
    @Composable fun Content() {
        // Без партнёров показываем ворота первого моста.
        val list = link.partners.ifEmpty { link.bridges.first() }
        // The "and others" tail appears only when link.closing holds more gates than were named,
        // e.g. 3 closing gates against 2 partners.
        Note("Замыкают вашу связь ворота ${list.joinToString { gateName(it) }}" +
            if (link.closing.size > list.size) " и другие" else "")

        WithQuestion(LinkTexts.carriers) {
            for ((one, other) in LinkTexts.closers(link)) {
                TextPart("Человек с воротами ${gateName(other)}", LinkTexts.closer(one, other))
            }
            TextPart("Когда связь замыкает время", LinkTexts.transits)
            // An empty sky joins to an empty string, which ifEmpty replaces with the no-one
            // message.
            Note("Сейчас в этих воротах: ${sky.joinToString().ifEmpty {
                "никого — время вашу связь сейчас не замыкает"
            }}")
        }
    }
}
