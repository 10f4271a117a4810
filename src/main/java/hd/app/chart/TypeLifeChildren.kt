package hd.app.chart

import androidx.compose.runtime.Composable

/** Подзаголовок «Дети» главы «Ваша жизнь»: часть children сюжета. */
class TypeLifeChildren(private val subject: String) {
    @Composable
    operator fun invoke() {
        // Paid gets whatever typePart returns for the children part.
        Paid(typePart(subject, "children"), "Дети")
    }
}
