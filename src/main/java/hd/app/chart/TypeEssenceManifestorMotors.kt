/*
 * For non-subscribers only a stub is shown; otherwise MANIFESTOR_MOTORS is walked in order and one
 * article is emitted per qualifying motor.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.engine.Center
import hd.engine.Chart

/** «Ваш мотор» манифестора: моторы, связанные с горлом и определённые, при подписке. */
class TypeEssenceManifestorMotors(private val subscribed: Boolean, private val chart: Chart) {
    @Composable
    operator fun invoke() {
        if (!subscribed) { ForSubscribers("Раздел «Ваш мотор»"); return }
        for ((center, tip) in MANIFESTOR_MOTORS) {
            if (!chart.definition.connected(center, Center.THROAT) || !chart.definition.isDefined(center)) continue
            // The article key comes from the tip's first element and its text from the second.
            ArticleBelow(null, "type.manifestor-motor-${tip.first}" to tip.second)
        }
    }
}
