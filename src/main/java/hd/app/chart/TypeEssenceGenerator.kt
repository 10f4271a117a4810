package hd.app.chart

import androidx.compose.runtime.Composable
import hd.engine.Chart
import hd.engine.HdType

/** Глава «Какой вы генератор»: полный текст сюжета, при подписке — разделы горла для манифестирующего генератора. */
class TypeEssenceGenerator(private val key: String, private val subscribed: Boolean, private val chart: Chart) {
    @Composable
    operator fun invoke() {
        val subject = rememberSubject(key)
        Paid(subject["$key part=full view=full"], "Какой вы генератор")

        // Throat sections appear only for subscribed manifesting generators, while the full text
        // above always renders.
        if (subscribed && chart.type == HdType.MANIFESTING_GENERATOR) {
            // Each id becomes the article key type.generator-throat-<id>.
            for ((id, tip) in mgThroat(chart)) ArticleBelow(null, "type.generator-throat-$id" to tip)
        }
    }
}
