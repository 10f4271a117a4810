package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.Account
import hd.engine.Chart
import hd.engine.HdType

// Type-specific text sections of a chart: its gift, its not-self signs and its life areas.
@Composable
private fun TypeGift(chart: Chart, onChannel: (String) -> Unit) {
    val subject = subjectOf(chart.type)
    when (chart.type) {
        HdType.MANIFESTOR -> {
            Part(subject, "aura", "Внутрь вас не попасть", "Закрытая аура")
            Part(subject, "impact", "Влияние")
            Fold("Чем вы влияете", "power") { ManifestorPower(chart.definition) }
            Part(subject, "peace", "Покой")
        }
        HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> {
            // The Generator section reads as a chain: aura → steps → satisfaction → worth.
            Part(subject, "aura", "Вашу силу чувствуют все", "Открытая аура")
            Part(subject, "steps", "Ступени и мастерство")
            Part(subject, "satisfaction", "Удовлетворение")
            Part(subject, "worth", "Своя цена")
        }
        HdType.PROJECTOR -> {
            // Projector: one → recognition (subscribers only) → success.
            Part(subject, "one", "Внимание на одного")
            Fold("Распознание", "recognition") {
                // The text is shown only when it exists and the account is unlocked. A missing
                // text also falls through to the subscribers notice, even for subscribers.
                typePart(subject, "recognition")?.takeIf { Account.unlocked }?.let {
                    val recognized = typePart(subject, "recognized")
                    // The "recognized" text is appended under its own heading only when present;
                    // otherwise the recognition text stands alone.
                    Markup(if (recognized != null) it + "\n\n## Где вас распознают\n\n" + recognized else it)
                    // This call is the last in the block, so the block yields Unit, which is
                    // non-null. The elvis therefore does not also render the subscribers notice.
                    ChannelList(chart, onChannel)
                } ?: ForSubscribers("Раздел «Распознание»")
            }
            Part(subject, "success", "Успех")
        }
        HdType.REFLECTOR -> {
            Part(subject, "aura", "Вы пробуете каждого", "Пробующая аура")
            Part(subject, "mirror", "Зеркало")
            Part(subject, "difference", "Видеть отличие")
            Part(subject, "surprise", "Удивление")
        }
    }
}
@Composable
private fun TypeOff(chart: Chart) {
    val subject = subjectOf(chart.type)
    when (chart.type) {
        HdType.MANIFESTOR -> {
            Part(subject, "anger", "Гнев")
            Part(subject, "asked", "Когда просят и указывают")
            Part(subject, "energy", "Энергия и отдых")
        }
        HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> {
            Part(subject, "frustration", "Фрустрация")
            Part(subject, "mind", "Ум и тело")
            Part(subject, "no", "Сказать «нет»")
            Part(subject, "energy", "Энергия, сон и еда")
        }
        HdType.PROJECTOR -> {
            Part(subject, "bitterness", "Горечь")
            Part(subject, "hooks", "Старые крючки")
            // Subscribers only.
            Fold("Энергия, которой нет", "energy") {
                // Same rule as recognition: a null text or a locked account both lead to the
                // notice.
                typePart(subject, "energy")?.takeIf { Account.unlocked }?.let { Flow { Markup(it) } }
                    ?: ForSubscribers("Раздел «Энергия, которой нет»")
            }
        }
        HdType.REFLECTOR -> {
            Part(subject, "disappointment", "Разочарование")
            Part(subject, "energy", "Энергия и отдых")
        }
    }
    // Shown for every type.
    Part(subject, "dont", "Чего не делать")
}
@Composable
private fun TypeLife(chart: Chart) {
    val subject = subjectOf(chart.type)
    // Manifesting Generators get the Generator title.
    val workTitle = if (chart.type == HdType.GENERATOR || chart.type == HdType.MANIFESTING_GENERATOR)
        "Своя работа" else "Работа и деньги"
    Part(subject, "work", workTitle)
    Part(subject, "love", "Близость и отношения")
    if (chart.type == HdType.PROJECTOR) {
        // Projectors get the groups text instead, for subscribers only.
        Fold("Семья, группы и дети", "family") {
            // The fold keeps the "family" id but reads the "groups" text.
            typePart(subject, "groups")?.takeIf { Account.unlocked }?.let { Flow { Markup(it) } }
                ?: ForSubscribers("Раздел «Семья, группы и дети»")
        }
    } else {
        Part(subject, "family", "Дети и семья")
    }
}
