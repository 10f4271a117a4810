package hd.app.chart

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.theme.Palette
import hd.engine.Chart
import hd.engine.HdType

@Composable
private fun TypeEssence(chart: Chart) {
    val subject = subjectOf(chart.type)
    val intro = typePart(subject, "intro")
    // If the subject has no intro text, this placeholder replaces the whole section, so no
    // type-specific points are shown either.
    if (intro == null) {
        Text("Описание скоро появится.",
            color = Palette.textMuted, fontSize = 13.sp)
        return
    }
    val open = Account.unlocked
    Flow {
        Markup(intro)
        when (chart.type) {
            HdType.PROJECTOR -> {
                // Projector charts must yield a kind here; a null throws at this point.
                val kind = projectorKind(chart)!!
                val key = "type.projector-${kind.id}"
                Point("Какой вы проектор", "${kind.title} проектор") {
                    Paid(typePart(key, "intro"), "Какой вы проектор")
                }
            }
            HdType.MANIFESTOR ->
                Point("Ваш мотор") { TypeManifestorEssence(open, chart) }
            HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> {
                // The id picks the text key: a manifesting generator reads "type.generator-mg",
                // any other generator reads "type.generator-pure".
                val (id, name) = if (chart.type == HdType.MANIFESTING_GENERATOR)
                    "mg" to "Манифестирующий генератор" else "pure" to "Чистый генератор"
                val key = "type.generator-$id"
                Point("Какой вы генератор", name) {
                    Paid(typePart(key, "intro"), "Какой вы генератор")
                    GeneratorFeatures(chart, open)
                }
            }
            // Reflectors get only the shared intro above.
            HdType.REFLECTOR -> {}
        }
    }
}

/** Раздел «пути» по типу карты; без подписки показывается заглушка. */
@Composable
private fun TypeWay(chart: Chart, onChannel: (String) -> Unit) {
    val subject = subjectOf(chart.type)
    val title = wayTitle(chart.type)

    /** Отдельный пункт раздела со своим заголовком. */
    @Composable
    fun Rest(part: String, title: String) {
        Point(title) {
            Paid(typePart(subject, part), title)
        }
    }

    // Non-subscribers see only this placeholder, and none of the type-specific parts below are
    // composed.
    if (!Account.unlocked) { ForSubscribers("Раздел «$title»"); return }
    Flow {
        when (chart.type) {
            HdType.PROJECTOR -> {
                Paid(typePart(subject, "invitation"), title)
                Rest("after", "После «да»")
            }
            HdType.MANIFESTOR -> {
                Paid(typePart(subject, "initiate"), title)
                Rest("inform", "Информировать")
            }
            HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> {
                Paid(typePart(subject, "respond"), title)
                Point("О чём ваше «угу»") { GeneratorResponse(chart, onChannel) }
                // Generators and manifesting generators share the same subject parts here.
                Rest("experiment", "Как идёт эксперимент")
            }
            HdType.REFLECTOR -> {
                Paid(typePart(subject, "moon"), title)
                Rest("place", "Место")
            }
        }
    }
}

/** Свёрнутый под-пункт со своим заголовком. */
@Composable
private fun Part(subject: String, part: String, label: String, tag: String = "") {
    Fold(label, part, tag) {
        Paid(typePart(subject, part), label)
    }
}
