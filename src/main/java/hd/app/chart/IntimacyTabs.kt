/*
 * Renders the intimacy tab of a chart with Compose. IntimacyPage builds an IntimacyProfile and a
 * rough current life phase once per chart, then shows a subtitle followed by either ForSubscribers
 * or IntimacyStory. IntimacyStory lays out an essence line and then a fixed order of sections,
 * each filled from markdown texts looked up through rememberSubject by TextKey. Pointed, Need and
 * Essence cut those texts into blank-line-separated blocks: Pointed shows a "## " heading with the
 * blocks after it, Need shows only the NEED section, and Essence shows the first paragraph. The
 * helpers at the end format door notes and gate.line lists for the facts panel.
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
import hd.app.data.ChartView
import hd.app.data.IntimacyProfile
import hd.app.data.IntimacyTexts
import hd.app.data.LifePhases
import hd.app.data.TextKey
import hd.app.theme.Palette
import hd.engine.Names

const val INTIMACY_TAB = "Близость"
val INTIMACY_TABS = listOf(INTIMACY_TAB)
private const val NEED = "Что нужно от другого"
/**
 * Section names passed to withoutSections in Pointed and to Body. The NEED blocks are shown
 * together by Need in the last content section rather than inside each item.
 */
internal val NEED_SET = setOf(NEED)

/** Запасные заголовки для блоков «Что нужно от другого», если в тексте нет своего «## ». */
private val NEED_TITLES = mapOf(
    IntimacyTexts.intro to "Ум и тело",
    TextKey("intimacy.door", "state=harmony") to "Тихий вход",
    TextKey("intimacy.door", "state=none") to "Вход через заботу",
)

private const val SUBTITLE =
    "Что вас зовёт в близость, как вы сближаетесь, в кого влюбляетесь и что вам нужно от близкого."

@Composable
fun IntimacyPage(
    title: String,
    view: ChartView,
    unlocked: Boolean = Account.unlocked,
) {
    // Both values are keyed on view.chart, so they are recomputed only when the chart changes, not
    // on every recomposition. phase is null whenever LifePhases.rough returns null.
    val profile = remember(view.chart) { IntimacyProfile.of(view.chart) }
    val phase = remember(view.chart) { LifePhases.rough(view.chart)?.current }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(SUBTITLE, color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
        if (!unlocked) ForSubscribers(title) else IntimacyStory(profile, phase)
    }
}

@Composable
private fun IntimacyStory(profile: IntimacyProfile, phase: Int?) {
    // A line of 6 in either the mind or the body position makes the profile text phase-aware.
    // Otherwise withPhase receives null.
    val responsive = profile.mindLine == 6 || profile.bodyLine == 6
    val profileBit = rememberSubject(profile.profileSubject)[
        "${profile.profileSubject} part=love view=full",
    ]?.let { withPhase(it, if (responsive) phase else null) }
    val main = IntimacyTexts.mainDoor(profile)
    val close = IntimacyTexts.closeness(profile)

    // Collects the profile text, the main door text and the first closeness text, in that order,
    // dropping any that are missing or have no essence. The rest are joined with spaces. For
    // example, essences "A" and "B" with no main door give "A B". An empty result draws nothing.
    val essence = (
        listOfNotNull(profileBit) +
            listOfNotNull(main, close.firstOrNull()).mapNotNull { rememberSubject(it.subject)[it.key] }
        )
        .mapNotNull { essenceOf(it) }
        .joinToString(" ")
        .takeIf { it.isNotEmpty() }
    essence?.let { Markup(it) }

    Section("Два голоса: ум и тело", "intimacy", flat = true) { Body(IntimacyTexts.intro, NEED_SET) }

    Section("Что вас зовёт в близость", "intimacy", flat = true) {
        Essence(IntimacyTexts.doorFrame)
        IntimacyTexts.doorState(profile)?.let { Body(it, NEED_SET) }
        profile.doors.forEach { door ->
            // У главной двери суть уже показана выше — её не повторяем.
            Pointed(IntimacyTexts.door(door), doorNote(door), IntimacyTexts.door(door) != main)
        }
        // Only the essence of the type's love text is shown here, with a note pointing to the tab
        // that holds the full text.
        val typeTone = rememberSubject("type.${profile.typeKey}")["type.${profile.typeKey} part=love view=full"]
            ?.let { essenceOf(it) }
        typeTone?.let { essence ->
            Point(
                "Как входить — по вашему типу",
                "целиком — во вкладке «Стратегия и авторитет», раздел «Близость и отношения»",
            ) { Markup(essence) }
        }
        Body(IntimacyTexts.doorFrame, NEED_SET)
        Ask(IntimacyTexts.doorFrame)
    }

    // The whole section is skipped when close is empty, so close.first() below always has an
    // element.
    if (close.isNotEmpty()) {
        Section("Как вы сближаетесь и отдаляетесь", "intimacy", flat = true) {
            // Each gate 59 line is paired with its role text and each gate 6 line with its wave
            // text, gate 59 first.
            val roles = (
                profile.gate59.map { it to IntimacyTexts.role(it) } +
                    profile.gate6.map { it to IntimacyTexts.wave(it) }
                )
            // The essence is hidden for the key equal to close.first(), because the top essence
            // line already shows it. The extra note appears only when line.same is set.
            roles.forEach { (line, key) ->
                Pointed(
                    key,
                    if (line.same) "звучит вдвойне — как и ваша роль в профиле" else "",
                    key != close.first(),
                )
            }
            Ask(close.first())
        }
    }

    // Skipped when gate36 is empty, which guarantees first() in Ask has a value.
    if (profile.gate36.isNotEmpty()) {
        Section("Где близость проверяется", "intimacy", flat = true) {
            profile.gate36.forEach { Pointed(IntimacyTexts.crisis(it), "", true) }
            Ask(IntimacyTexts.crisis(profile.gate36.first()))
        }
    }

    Section("В кого вы влюбляетесь", "intimacy", flat = true) {
        Essence(IntimacyTexts.openFrame)
        profile.openCenters.forEach { Pointed(IntimacyTexts.open(it), centerTitle(it), true) }
        // The pipeline keeps only the first paragraph of the "Отношения" section of the definition
        // text. Paragraphs are split on blank lines, even ones holding whitespace. If any step
        // yields null, no point is drawn.
        profile.definitionKind?.let { kind ->
            val relations = rememberSubject("definition")["definition kind=$kind view=full"]
                ?.let { sectionOf(it, "Отношения") }
                ?.let { it.split(Regex("""\n\s*\n""")).firstOrNull()?.trim() }
            relations?.let {
                Point("Ваша определённость", "целиком — во вкладке «Каналы и ворота», «Определённость» → «Отношения»") {
                    Markup(it)
                }
            }
        }
        Body(IntimacyTexts.openFrame, NEED_SET)
        Ask(IntimacyTexts.openFrame)
    }

    Section("Что вам нужно от близкого", "intimacy", flat = true) {
        Essence(IntimacyTexts.needFrame)
        IntimacyTexts.needs(profile).forEach { Need(it) }
        Body(IntimacyTexts.needFrame)
        Ask(IntimacyTexts.needFrame)
    }

    Section("Как это устроено", "intimacy", flat = true) {
        Body(IntimacyTexts.how, includeTitle = true)

        Text(
            "Ваш расклад", Modifier.padding(top = 6.dp),
            color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )
        Facts {
            // getValue throws for any line outside 1..6, the only keys in INTIMACY_LINE_NAMES.
            Fact("Линия ума", "${profile.mindLine} · ${INTIMACY_LINE_NAMES.getValue(profile.mindLine)}")
            Fact("Линия тела", "${profile.bodyLine} · ${INTIMACY_LINE_NAMES.getValue(profile.bodyLine)}")
            Fact("Тип", Names.of(profile.chart.type))
            Fact("Двери", doorSummary(profile))
            Fact("Тяга к близости (59)", linesOf(profile.gate59))
            Fact("Волна близости (6)", linesOf(profile.gate6))
            Fact("Где проверяется (36)", linesOf(profile.gate36))
            // Open center names are lowercased and joined with ", ". An empty list shows "нет".
            Fact(
                "Открытые центры",
                if (profile.openCenters.isEmpty()) "нет"
                else profile.openCenters.joinToString { Names.of(it).lowercase() },
            )
        }
    }
}

/** Пункт лесенкой: жирный заголовок + пояснение. */
@Composable
private fun Pointed(key: TextKey, note: String, withEssence: Boolean) {
    // Nothing is drawn if the text is missing.
    val md = rememberSubject(key.subject)[key.key] ?: return
    // NEED sections are removed first. The remaining text is split on blank lines, trimmed, and
    // empty blocks and "> " quote blocks are discarded.
    val blocks = withoutSections(md, NEED_SET).split(Regex("""\n\s*\n"""))
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("> ") }
    // The first surviving block must be a "## " heading, otherwise nothing is drawn.
    val title = blocks.firstOrNull()
        ?.takeIf { it.startsWith("## ") }
        ?.removePrefix("## ")
        ?: return
    // Без сути пропускается первый абзац под заголовком, если он и есть суть.
    var rest = blocks.drop(1)

    // For example, blocks ["## T", "essence", "detail"] with withEssence false give Point("T")
    // containing only "detail".
    if (!withEssence && rest.firstOrNull()?.let { essenceOf(it) } != null) {
        rest = rest.drop(1)
    }
    Point(title, note) {
        if (rest.isNotEmpty()) Markup(rest.joinToString("\n\n"))
    }
}

/** Блоки из раздела «Что нужно от другого»; заголовок — из текста («## ») или из NEED_TITLES. */
@Composable
private fun Need(key: TextKey) {
    // Draws nothing if the text, its NEED section, or that section's non-quote body is missing or
    // empty.
    val md = rememberSubject(key.subject)[key.key] ?: return
    val section = sectionOf(md, NEED) ?: return
    val body = section.split(Regex("""\n\s*\n"""))
        .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("> ") }
        .joinToString("\n\n").takeIf { it.isNotEmpty() } ?: return
    // The heading is read from the first line of the whole text, not of the section. Without one,
    // the NEED_TITLES fallback is used, and keys absent from it draw nothing.
    val title = md.trim().lines().firstOrNull()?.takeIf { it.startsWith("## ") }?.removePrefix("## ")?.trim()
        ?: NEED_TITLES[key] ?: return
    Point(title) { Markup(body) }
}

@Composable
fun Essence(key: TextKey) {
    val md = rememberSubject(key.subject)[key.key] ?: return
    // Takes the text before the first exact "\n\n". Unlike the other splitters, a blank line
    // containing spaces does not end the paragraph.
    val bit = md.substringBefore("\n\n").trim()
    if (bit.isNotEmpty()) Markup(bit)
}

internal val INTIMACY_LINE_NAMES = mapOf(
    1 to "охота", 2 to "зов", 3 to "пробы", 4 to "дружба", 5 to "соблазн", 6 to "свидетель",
)

/**
 * For example, resonance and node both true give "главная дверь · сильнее остальных". Both false
 * give "дверь слабее".
 */
private fun doorNote(d: IntimacyProfile.Door): String =
    listOfNotNull(
        if (d.resonance) "главная дверь" else "дверь слабее",
        if (d.node) "сильнее остальных" else null,
    ).joinToString(" · ")

internal fun doorSummary(p: IntimacyProfile): String =
    if (p.doors.isEmpty()) "нет — вход через заботу"
    else p.doors.joinToString { door ->
        val star = if (door.resonance) " (главная)" else ""
        val node = if (door.node) " на узле" else ""
        "${door.gate}.${door.line}$star$node"
    }

internal fun linesOf(gates: List<IntimacyProfile.GateLine>): String =
    if (gates.isEmpty()) "нет" else gates.joinToString { "${it.gate}.${it.line}" }
