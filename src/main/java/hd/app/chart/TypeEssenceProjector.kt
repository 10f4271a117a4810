package hd.app.chart

import androidx.compose.runtime.Composable

/** Глава «Какой вы проектор»: полный текст сюжета по ключу. */
class TypeEssenceProjector(private val key: String) {
    @Composable
    operator fun invoke() {
        // The same key picks the subject and selects its full part.
        val subject = rememberSubject(key)
        // Paid receives the full-view part of this subject under the heading.
        Paid(subject["$key part=full view=full"], "Какой вы проектор")
    }
}
