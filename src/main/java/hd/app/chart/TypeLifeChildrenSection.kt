package hd.app.chart

import androidx.compose.runtime.Composable

/** «Дети» главы «Ваша жизнь»: вступление и подзаголовок «Дети» (TypeLifeChildren). */
class TypeLifeChildrenSection(private val groups: String, private val subject: String) {
    @Composable
    operator fun invoke() {
        // The intro renders before the "Дети" point, outside it.
        Markup(groups)
        Point("Дети") { TypeLifeChildren(subject)() }
    }
}
