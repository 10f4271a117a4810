/*
 * Renders the career page of a chart in Compose. CareerPage builds a CareerProfile once per chart
 * and shows the heading and intro. It then either stops at a subscriber notice or passes the
 * profile to Career. Career lays out a fixed series of sections, each taking text keys from
 * CareerTexts and drawing them through Body, Titled, Ask and Point. The maps at the end turn
 * profile values into display labels. Each lookup uses getValue, so a profile value with no entry
 * throws instead of showing a blank.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.CareerProfile
import hd.app.data.CareerTexts
import hd.app.data.ChartView
import hd.app.data.TextKey
import hd.app.theme.Palette
import hd.engine.Names

const val CAREER_TAB = "Карьера"

/**
 * Tab list for the career page, holding CAREER_TAB alone.
 */
val CAREER_TABS = listOf(CAREER_TAB)

@Composable
fun CareerPage(title: String, view: ChartView, unlocked: Boolean = Account.unlocked) {
    val chart = view.chart
    // Keyed on chart, so the profile is rebuilt only when a different chart arrives, not on every
    // recomposition.
    val profile = remember(chart) { CareerProfile.of(view.chart) }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Где ваше дело растёт легче, как вы поднимаетесь и кого звать рядом.",
            color = Palette.textMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        // Without access the page ends after the heading and intro. return@Column leaves only the
        // Column lambda, so the subscriber notice is its last child.
        if (!unlocked) {
            ForSubscribers(title)
            return@Column
        }
        Career(profile)
    }
}

@Composable
private fun Career(profile: CareerProfile) {
    val main = CareerTexts.main(profile)
    // A list minus a set keeps the order of profile.ways and drops every way that is also in main.
    // With four ways and two of them main, the other two remain.
    val others = profile.ways - main.toSet()

    // With no ways at all, the lead falls back to the reflector text. With ways but an empty main,
    // the lead carries only the growth and authority texts.
    val aboutDesign = if (profile.ways.isEmpty()) listOf(CareerTexts.reflector)
    else main.map { CareerTexts.path(it) }
    Lead(*aboutDesign.toTypedArray(), CareerTexts.growth(profile), CareerTexts.authority(profile.chart))

    if (profile.ways.isEmpty()) Section("Где вам легче", "career", true) {
        Body(CareerTexts.reflector, includeTitle = true)
    }

    if (main.isNotEmpty()) Section("Где вам легче", "career", true) {
        for (way in main) Way(way, PATH_NAMES.getValue(way.path), short = false)
        // Ask uses the first entry, which the isNotEmpty guard on this section makes present.
        Ask(CareerTexts.path(main.first()))
    }
    // When main is empty, every way lands here, so the section is titled as the four paths.
    if (others.isNotEmpty()) Section(
        if (main.isEmpty()) "Четыре пути" else "Другие пути", "career", true
    ) {
        for (way in others) Way(
            way, "${PATH_NAMES.getValue(way.path)} — ${MARK_NAMES.getValue(way.mark)}", short = true
        )
        Ask(CareerTexts.path(others.first()))
    }

    Section("Чью карьеру вы строите", "career", true) {
        Body(CareerTexts.measureFrame, includeTitle = true)
        for (way in CareerTexts.measures(profile)) Titled(CareerTexts.measure(way))
        Ask(CareerTexts.measureFrame)
    }
    Section("Когда дело растёт", "career", true) {
        Body(CareerTexts.growth(profile))
        Ask(CareerTexts.growth(profile))
    }

    if (profile.waChannels.isNotEmpty()) Section("Ваша роль в большой организации", "career", true) {
        for (ch in profile.waChannels) Point(WA_NAMES.getValue(ch.key), ch.key) {
            Body(CareerTexts.wa(ch), includeTitle = true)
        }
        Ask(CareerTexts.wa(profile.waChannels.first()))
    }
    if (profile.marks.isNotEmpty()) Section("Что ещё влияет на карьеру", "career", true) {
        for (key in profile.marks) {
            // Each mark key yields a heading and a ref. An empty ref makes Point draw a plain
            // heading instead of CellHeading.
            val (title, ref) = MARK_TITLES.getValue(key)
            Point(title, ref) { Body(CareerTexts.mark(key), includeTitle = true) }
        }
        Ask(CareerTexts.mark(profile.marks.first()))
    }
    if (profile.allies.isNotEmpty()) Section("Кого звать рядом", "career", true) {
        Essence(CareerTexts.shadow)
        for (field in profile.allies) Point(
            fieldName(field, TEAM_GATES), stateNote(field, TEAM_GATES)
        ) { Body(CareerTexts.ally(field), includeTitle = true) }
        Body(CareerTexts.shadow)
        Ask(CareerTexts.shadow)
    }

    Section("Как решить о работе", "career", true) {
        Body(CareerTexts.authority(profile.chart))
        Titled(CareerTexts.convey(profile))
        Ask(CareerTexts.authority(profile.chart))
    }

    Section("Как это устроено", "career", true) {
        Body(CareerTexts.intro, includeTitle = true)
        Text(
            "Ваш расклад",
            color = Palette.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 6.dp),
        )
        Facts {
            Fact("Тип", Names.of(profile.chart.type))
            if (profile.ways.isEmpty()) {
                Fact("Четыре пути", "решает окружение")
            } else for (way in profile.ways) {
                Fact(PATH_NAMES.getValue(way.path), MARK_NAMES.getValue(way.mark))
            }
            Fact("Место в команде", PLACE_NAMES.getValue(profile.group.place))
            Fact("Опоры команды", fieldsSummary(profile.group))
            Fact(
                "Опоры большой организации",
                if (profile.waChannels.isNotEmpty()) profile.waChannels.joinToString {
                    "${WA_NAMES.getValue(it.key).lowercase()} (${it.key})"
                } else if (profile.waGates.isNotEmpty()) {
                    "только части: ворота ${profile.waGates.joinToString()}"
                } else "нет",
            )
            // Counts above 4 are clamped, so a split of 6 shows the label for four parts.
            Fact("Определённость", SPLIT_NAMES.getValue(profile.split.coerceAtMost(4)))
        }
    }
}

@Composable
private fun Way(way: CareerProfile.Way, title: String, short: Boolean) {
    Point(title) {
        // A null reason draws no muted note above the path text.
        CareerTexts.reason(way)?.let { Note(it) }
        if (short) Short(CareerTexts.path(way)) else Body(CareerTexts.path(way))
    }
}

/** Коротко: первый и последний абзацы текста, без цитат и заголовков. */
@Composable
private fun Short(key: TextKey) {
    // A subject with no text under this key renders nothing.
    val text = rememberSubject(key.subject)[key.key] ?: return
    // Splits on blank lines, including ones that hold only spaces. Quote and level-two heading
    // paragraphs are dropped before counting.
    val paragraphs = text.split(Regex("\\n\\s*\\n"))
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("> ") && !it.startsWith("## ") }
    // For example, five paragraphs with one quote leave four, and only the first and last are
    // kept. Two or fewer are kept whole.
    val short = if (paragraphs.size > 2) listOf(paragraphs.first(), paragraphs.last())
    else paragraphs
    Markup(short.joinToString("\n\n"))
}

@Composable
fun Point(title: String, ref: String = "", content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty ref, the default, gives a plain bold title. Otherwise CellHeading also receives
        // the ref.
        if (ref.isEmpty()) Text(
            title, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
        ) else CellHeading(title, ref)
        content()
    }
}

@Composable
private fun Note(key: TextKey) {
    val text = rememberSubject(key.subject)[key.key] ?: return
    Markup(text, color = Palette.textMuted, fontSize = 12)
}

/**
 * Labels for each path, shown as Point titles and as fact names in the summary.
 */
private val PATH_NAMES = mapOf(
    CareerProfile.Path.ALONE to "В одиночку",
    CareerProfile.Path.PAIR to "В паре",
    CareerProfile.Path.SMALL to "Небольшая команда",
    CareerProfile.Path.LARGE to "Большая организация",
)

private val MARK_NAMES = mapOf(
    CareerProfile.Mark.STRONG to "легче",
    CareerProfile.Mark.MAYBE to "можно",
    CareerProfile.Mark.HARD to "труднее",
)

/**
 * Keyed 0 to 4, matching the clamp applied before the lookup.
 */
private val SPLIT_NAMES = mapOf(
    0 to "нет — решает окружение",
    1 to "одна часть",
    2 to "две части",
    3 to "три части",
    4 to "четыре части",
)

/**
 * Keyed by a channel written as two gate numbers joined by a hyphen, the form of the waChannels
 * keys looked up above.
 */
val WA_NAMES = mapOf(
    "21-45" to "Вести своих",
    "2-14" to "Задавать направление",
    "25-51" to "Дерзать первым",
    "3-60" to "Обновлять",
    "27-50" to "Беречь и держать правила",
    "6-59" to "Сближать людей",
)

/**
 * Keys take the form kind=value, matching the entries of profile.marks. Each value pairs a heading
 * with the channel or gate ref, or with an empty ref for marks tied to no single channel or gate.
 */
private val MARK_TITLES = mapOf(
    "channel=18-58" to ("Ваш взгляд нужен большому делу" to "18-58"),
    "channel=23-43" to ("Ваше знание — для большого масштаба" to "23-43"),
    "channel=20-34" to ("Лучше снаружи, чем внутри" to "20-34"),
    "gate=45" to ("Где ваша доля" to "45"),
    "gate=21" to ("У руля" to "21"),
    "gate=51" to ("Арена для соперничества" to "51"),
    "gate=32" to ("В поисках своей высоты" to "32"),
    "split=wide" to ("Одно дело за раз" to ""),
    "part=noscript" to ("Нужен сценарий" to ""),
    "part=individual" to ("Своё, особое" to ""),
    "part=emotional-pair" to ("Вдвоём волна видна сильнее" to ""),
    "part=ego-large" to ("Работа как уговор" to ""),
)
