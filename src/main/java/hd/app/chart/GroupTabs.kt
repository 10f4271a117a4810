package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.FamilyTexts
import hd.app.data.GroupProfile
import hd.app.data.TeamTexts
import hd.app.data.TextKey
import hd.app.theme.Palette

const val FAMILY_TAB = "Семья"

const val TEAM_TAB = "Коллектив"

private const val HELPS = "Что помогает"

val GROUP_TABS = listOf(FAMILY_TAB, TEAM_TAB)

val GROUP_MODE_TABS = listOf(FAMILY_TAB, TEAM_TAB, "Карьера")

private val SUBTITLES =
    mapOf(
        FAMILY_TAB to "Ваше место в семье: что держится на вас, что остаётся за дверью и как решать семейное.",
        TEAM_TAB to
            "Ваше место в рабочей группе: что вы приносите делу, что сказать руководителю и как вести людей.",
    )

// Gates that lead a field's name in fieldName.
private val G_GATES = setOf(7, 1, 13, 15, 46, 2)

// Gate -> quality word for the family page.
internal val FAMILY_GATES =
    mapOf(
        7 to "Будущее",
        31 to "Дисциплина",
        1 to "Настоящее",
        8 to "Демонстрация",
        13 to "Прошлое",
        33 to "Традиции",
        5 to "Дом",
        15 to "Внутренний поток",
        29 to "Мир",
        46 to "Гомогенизатор ауры",
        2 to "Материальное",
        14 to "Требование",
    )

val TEAM_GATES =
    mapOf(
        7 to "Планирование",
        31 to "Администрирование",
        1 to "Реализация",
        8 to "Связи с общественностью",
        13 to "Учёт",
        33 to "Надзор",
        5 to "Культура",
        15 to "Надёжность",
        29 to "Обязательство",
        46 to "Координация",
        2 to "Видение",
        14 to "Способность",
    )

val PLACE_NAMES =
    mapOf(
        GroupProfile.Place.DYNAMO to "сердце группы",
        GroupProfile.Place.BOTH to "роль и опора",
        GroupProfile.Place.UPPER to "роль в группе",
        GroupProfile.Place.LOWER to "опора группы",
        GroupProfile.Place.GATES to "закрываете чужие пробелы",
        GroupProfile.Place.FEW to "почти вне группы",
        GroupProfile.Place.NONE to "вне группы",
    )

internal val LINE_NAMES =
    mapOf(
        1 to "детализация",
        2 to "потенциал",
        3 to "решимость",
        4 to "нетворкинг",
        5 to "маркетинг",
        6 to "лидерство",
    )

/**
 * One group tab: its title and subtitle, then the family or team page when [isPremium],
 * otherwise the subscribers' teaser.
 */
@Composable
fun GroupPage(
    title: String,
    view: ChartView,
    isPremium: Boolean = Account.unlocked,
) {
    // The profile is rebuilt only when the chart changes, not on every recomposition.
    val profile = remember(view.chart) { GroupProfile.of(view.chart) }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            title,
            color = Palette.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // getValue throws for any title without a subtitle, so only FAMILY_TAB and TEAM_TAB may be
        // passed here. Any other title would also match no branch below.
        Text(
            SUBTITLES.getValue(title),
            color = Palette.textMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        if (!isPremium) {
            ForSubscribers(title)
        } else {
            when (title) {
                FAMILY_TAB -> Family(profile)
                TEAM_TAB -> Team(profile)
            }
        }
    }
}

// --- Card assembly helpers -------------------------------------------------------------------

/** The essence lines of the given cards, joined into one lead paragraph. */
@Composable
fun Lead(vararg keys: TextKey) {
    val texts = keys.map { rememberSubject(it.subject)[it.key] }
    // Cards that are missing, or that have no bold lead paragraph, drop out. The rest are joined
    // with single spaces into one paragraph.
    val lead = texts.mapNotNull { it?.let { text -> essenceOf(text) } }.joinToString(" ")
    if (lead.isNotEmpty()) Markup(lead)
}

/** The bold lead paragraph of a card (after an optional `## ` heading) without its asterisks, or `null` when there is none. */
fun essenceOf(text: String): String? =
    text.trim().split(Regex("\\n\\s*\\n")).map { it.trim() }
        .let { if (it.firstOrNull()?.startsWith("## ") == true) it.getOrNull(1) else it.firstOrNull() }
        ?.let {
            // The whole paragraph must be wrapped in double asterisks. For example, "**Опора.**"
            // gives "Опора.", while "Опора **и** дом" gives null.
            if (it.startsWith("**") && it.endsWith("**")) {
                it.removeSurrounding("**")
            } else {
                null
            }
        }

/**
 * A card's body without its [hidden] sections and quote paragraphs; the leading essence paragraph
 * is cut unless [includeTitle] is on.
 */
@Composable
fun Body(
    key: TextKey,
    hidden: Set<String> = emptySet(),
    includeTitle: Boolean = false,
) {
    val md = rememberSubject(key.subject)[key.key] ?: return
    // Hidden sections are removed before the quote filter and the essence cut, so both of those
    // act only on what remains.
    val body = withoutSections(md, hidden)
    val paragraphs =
        body.split(Regex("\\n\\s*\\n")).map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("> ") }
            .let { if (includeTitle || it.firstOrNull()?.let { first -> essenceOf(first) } == null) it else it.drop(1) }
    val text = paragraphs.joinToString("\n\n")
    if (text.isNotEmpty()) Markup(text)
}

/** Only the [name] section of a card, under its own heading, without quote paragraphs. */
@Composable
private fun Only(
    key: TextKey,
    name: String,
) {
    val md = rememberSubject(key.subject)[key.key] ?: return
    val section = sectionOf(md, name) ?: return
    val paragraphs =
        section.split(Regex("\\n\\s*\\n")).map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("> ") }
    if (paragraphs.isEmpty()) return
    // The heading is added back so the section reads as a titled block wherever it is placed.
    Markup("## $name\n\n" + paragraphs.joinToString("\n\n"))
}

/** A card under its own `## ` heading: plain bold text, or a [CellHeading] with [accent] when one is given.
 *  Outside a card the bold gloss right after the heading is dropped. */
@Composable
fun Titled(
    key: TextKey,
    accent: String = "",
    inCard: Boolean = true,
) {
    val raw = rememberSubject(key.subject)[key.key] ?: return
    // Quote paragraphs are filtered before the gloss is located, so the indices below refer to the
    // filtered list.
    var all = raw.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("> ") }
    val facet =
        all.firstOrNull()?.let { first ->
            if (first.startsWith("## ")) all.getOrNull(1)?.takeIf { it.startsWith("**") && it.endsWith("**") } else null
        }
    // Outside a card, drop the bold gloss that follows the heading.
    if (!inCard && facet != null) {
        // The gloss is always at index 1 here, because facet is set only when index 0 is a "## "
        // heading.
        all = all.filterIndexed { index, _ -> index != 1 }
    }
    val heading = all.firstOrNull()?.let { if (it.startsWith("## ")) it.removePrefix("## ") else null }
    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (heading != null) {
            if (accent.isEmpty()) {
                Text(heading, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            } else {
                CellHeading(heading, accent)
            }
        }
        // Only the heading paragraph is dropped, since it is already drawn above. Every other
        // paragraph is rendered.
        Markup((if (heading != null) all.drop(1) else all).joinToString("\n\n"))
    }
}

// --- The two tabs --------------------------------------------------------------------------

@Composable
private fun Family(p: GroupProfile) {
    val place = FamilyTexts.place(p)
    val held = p.fields.filter { it.state != "none" }
    val gaps = p.fields.filter { it.state == "none" }
    Lead(place, FamilyTexts.aura(p), FamilyTexts.emotions(p), FamilyTexts.authority(p.chart))
    Section("За общим столом и наедине", "family", flat = true) {
        // The essence was already shown in Lead, and HELPS is left out here so that Only can show
        // it after the aura text.
        Body(place, setOf(HELPS))
        Body(FamilyTexts.aura(p))
        Only(place, HELPS)
        Ask(place)
    }
    // Drawer: what holds on you.
    if (held.isNotEmpty()) {
        Section("Что держится на вас", "family", flat = true) {
            held.forEach { f ->
                Titled(FamilyTexts.field(p, f), if (f.state == "channel") "${f.a}-${f.b}" else f.state, inCard = true)
            }
        }
    }
    // Drawer: what the family holds without you.
    if (p.place == GroupProfile.Place.NONE) {
        // Place.NONE shows this text instead of the two gap sections below, even when gaps exist.
        Section("Что семья держит без вас", "family", flat = true) { Body(FamilyTexts.fieldNone, includeTitle = true); Ask(FamilyTexts.fieldNone) }
    } else if (gaps.isNotEmpty()) {
        Section("За что вас укоряют зря", "family", flat = true) {
            Essence(FamilyTexts.blame)
            gaps.forEach { Titled(FamilyTexts.field(p, it)) }
            Body(FamilyTexts.blame)
            Ask(FamilyTexts.blame)
        }
        Section("Что вы унесли из родительского дома", "family", flat = true) {
            Essence(FamilyTexts.inheritedFrame)
            gaps.forEach { Titled(FamilyTexts.inherited(it)) }
            Body(FamilyTexts.inheritedFrame)
            Ask(FamilyTexts.inheritedFrame)
        }
    }
    // Drawer: what's switched off at home.
    FamilyTexts.doorway(p).let { door ->
        if (p.outside.isEmpty()) {
            // With nothing outside, only the frame's preamble is shown. If there are outside
            // entries but doorway returns none, the whole section is left out.
            Section("Что дома выключается", "family", flat = true) { Gist(FamilyTexts.outsideFrame) }
        } else if (door.isNotEmpty()) {
            Section("Что дома выключается", "family", flat = true) {
                // The frame's essence is kept because this card is not part of the Lead paragraph.
                Body(FamilyTexts.outsideFrame, includeTitle = true)
                door.forEach { Titled(FamilyTexts.outside(it)) }
                Ask(FamilyTexts.outsideFrame)
            }
        }
    }
    // Block: emotions and home.
    Section("Ваше настроение и дом", "family", flat = true) {
        Body(FamilyTexts.emotions(p))
        FamilyTexts.waves(p).forEach { Titled(it) }
        Ask(FamilyTexts.emotions(p))
    }
    // Block: how to decide family matters.
    Section("Как решать семейное", "family", flat = true) {
        Body(FamilyTexts.authority(p.chart))
        Titled(FamilyTexts.convey(p))
        Ask(FamilyTexts.authority(p.chart))
    }
    // Block: how it is built.
    Section(
        "Как это устроено",
        "family",
        flat = true,
    ) {
        Body(FamilyTexts.intro, includeTitle = true)
        Text("Ваш расклад", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
        Facts { FamilyDetailsContent(p).Content() }
    }
}

@Composable
private fun Team(p: GroupProfile) {
    val place = TeamTexts.place(p)
    val held = p.fields.filter { it.state != "none" }
    val gaps = p.fields.filter { it.state == "none" }
    Lead(
        place, TeamTexts.aura(p), *p.lines.take(1).map { TeamTexts.attribute(it) }.toTypedArray(),
    )
    Section("Ваше место в команде", "team", flat = true) {
        Body(place, setOf(HELPS))
        Body(TeamTexts.aura(p))
        Only(place, HELPS)
        Ask(place)
    }
    // Drawer: what you bring to the work.
    if (held.isNotEmpty()) {
        Section("Что вы приносите делу", "team", flat = true) {
            held.forEach { f ->
                Titled(TeamTexts.field(p, f), if (f.state == "channel") "${f.a}-${f.b}" else f.state, inCard = true)
            }
        }
    }
    // Drawer: your work mode.
    if (p.lines.isNotEmpty()) {
        Section("Ваша манера в работе", "team", flat = true) {
            // The first line's bold gloss is dropped, since Lead already showed that same
            // paragraph. Later lines keep theirs.
            p.lines.forEachIndexed { i, line -> Titled(TeamTexts.attribute(line), inCard = i > 0) }
        }
    }
    // Drawer: what the team holds without you.
    if (p.place == GroupProfile.Place.NONE) {
        // Mirrors the family tab: Place.NONE replaces the gap section with this text.
        Section("Что группа держит без вас", "team", flat = true) { Body(TeamTexts.fieldNone, includeTitle = true); Ask(TeamTexts.fieldNone) }
    } else if (gaps.isNotEmpty()) {
        Section("Чего от вас ждать не стоит", "team", flat = true) {
            Essence(TeamTexts.blame)
            gaps.forEach { Titled(TeamTexts.field(p, it)) }
            Body(TeamTexts.blame)
            Text("Кого звать рядом под эти части — во вкладке «Карьера».", color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
            Ask(TeamTexts.blame)
        }
    }
    // Drawer: what you are taken on for — and what the team doesn't see in you.
    FamilyTexts.doorway(p).let { door ->
        if (p.outside.isEmpty()) {
            Section("За что вас взяли — и чего команда не видит", "team", flat = true) { Body(TeamTexts.outsideNone, includeTitle = true); Ask(TeamTexts.outsideNone) }
        } else if (door.isNotEmpty()) {
            Section("За что вас взяли — и чего команда не видит", "team", flat = true) {
                Body(TeamTexts.outsideFrame, includeTitle = true)
                door.forEach { Titled(TeamTexts.outside(it)) }
                Ask(TeamTexts.outsideFrame)
            }
        }
    }
    // Drawer: emotions at work.
    if (p.emotional) {
        // This section appears only for an emotional profile, unlike the family tab, which always
        // shows its mood block.
        Section("Ваше настроение на работе", "team", flat = true) {
            Body(TeamTexts.waveFrame, includeTitle = true)
            TeamTexts.waves(p).forEach { Titled(it) }
            Ask(TeamTexts.waveFrame)
        }
    }
    // Drawer: how to talk to them.
    Section("Что сказать тому, кто вами руководит", "team", flat = true) {
        Body(TeamTexts.ledby(p), includeTitle = true)
        p.openCenters.forEach { Titled(TeamTexts.ledby(it)) }
        Ask(TeamTexts.ledby(p))
    }
    // Block: if you lead the group.
    Section("Если вы ведёте группу", "team", flat = true) {
        Body(TeamTexts.lead(p), includeTitle = true)
        // The emotions card is added only when the profile is emotional.
        if (p.emotional) Titled(TeamTexts.leadEmotions)
        Titled(TeamTexts.leadEgo(p))
        Ask(TeamTexts.lead(p))
    }
    // Block: how it is built.
    Section(
        "Как это устроено",
        "team",
        flat = true,
    ) {
        Body(TeamTexts.intro, includeTitle = true)
        Text("Ваш расклад", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
        Facts { TeamDetailsContent(p).Content() }
    }
}

// --- Fact rows and card pieces -------------------------------------------------------------

// A framed column holding the fact rows.
@Composable
fun Facts(content: @Composable () -> Unit) =
    Column(
        Modifier
            .fillMaxWidth()
            .frame()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        content()
    }

// One compact entry: a heading, an optional muted essence line, then the content.
@Composable
fun Item(
    title: String,
    essence: String = "",
    content: @Composable () -> Unit,
) = Column(Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Text(title, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    if (essence.isNotEmpty()) {
        Text(essence, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
    }
    content()
}

// Only the preamble of a card: the text before its first `## ` heading.
@Composable
fun Gist(key: TextKey) {
    val md = rememberSubject(key.subject)[key.key] ?: return
    // The text is split at every line that starts with "## ", and the first chunk is the preamble.
    // A card with no heading is shown whole. A card that starts directly with a heading shows
    // nothing.
    val gist = md.split(Regex("(?m)^## ")).first().trim().ifEmpty { null }
    if (gist != null) Markup(gist)
}

/** One fold per `## ` section of a card, titled by the section's heading. */
@Composable
fun Folds(key: TextKey) {
    val md = rememberSubject(key.subject)[key.key] ?: return
    Column(verticalArrangement = Arrangement.Top) {
        // The preamble chunk is skipped. In each section the first line is the heading and the
        // rest is the body, so a section with only a heading gets an empty body.
        md.split(Regex("(?m)^## ")).drop(1).forEach { section ->
            val heading = section.substringBefore('\n').trim()
            // The fold's identity combines the card key with the heading, which separates folds
            // that share a heading across cards.
            Fold(heading, "${key.key} $heading", 14, false) {
                Markup(section.substringAfter('\n', "").trim())
            }
        }
    }
}

// --- Field texts ---------------------------------------------------------------------------

fun fieldsSummary(p: GroupProfile): String {
    val channel = p.fields.count { it.state == "channel" }
    // Every state other than "channel" or "none" counts as half a field.
    val half = p.fields.count { it.state != "channel" && it.state != "none" }
    // For example, two channels and one half give "целиком 2, наполовину 1". No filled fields at
    // all gives "ни одной".
    if (channel == 0 && half == 0) return "ни одной"
    return listOfNotNull(
        channel.takeIf { it > 0 }?.let { "целиком $it" },
        half.takeIf { it > 0 }?.let { "наполовину $it" },
    ).joinToString(", ")
}

// A field's name: the word of its gate from G_GATES first, then the other gate's word in lower case.
fun fieldName(
    f: GroupProfile.Field,
    names: Map<Int, String>,
): String {
    // If neither gate is in G_GATES, gate b leads the name.
    val (g, other) = if (f.a in G_GATES) f.a to f.b else f.b to f.a
    // getValue throws when a gate has no word in names, so names must cover both gates of every
    // field.
    return "${names.getValue(g)} и ${names.getValue(other).lowercase()}"
}

/**
 * A state is "channel", "none", or the number of the one gate present, written as text. The else
 * branch parses that number and throws if the state is not numeric or the gate is missing from
 * names.
 */
fun stateNote(
    f: GroupProfile.Field,
    names: Map<Int, String>,
): String =
    when (f.state) {
        "channel" -> "целиком у вас"
        "none" -> "у вас этого нет"
        else -> "у вас только «${names.getValue(f.state.toInt())}» (${f.state})"
    }
