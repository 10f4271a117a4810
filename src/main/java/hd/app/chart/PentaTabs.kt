/*
 * Builds the Compose pieces and text helpers for a group-profile screen that has a mode switch and
 * titled tabs. PentaModeSwitch draws one icon per PentaMode and dims every icon except the current
 * one. PentaPage shows a subtitle looked up by mode and title together, then either the subscriber
 * gate or the section matching that mode and title. The remaining functions turn PentaProfile data
 * into Russian phrases, reading the same profile and an index-aligned names list. They describe
 * gate holders, the trident, ages, bonds, nearby members, the member apart, and the closest other
 * charts.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.PentaProfile
import hd.app.data.TextKey
import hd.app.theme.Marks
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.Chart

/**
 * Alpha applied to every switch icon except the current mode's icon, which is drawn fully opaque.
 */
private const val OFF_ALPHA = 0.3f

val AIR_WORDS = mapOf(
    "up" to "больше подъёма", "down" to "больше тяжести", "even" to "ровно"
)

val SIZE_WORDS = mapOf(3 to "Вас трое", 4 to "Вас четверо", 5 to "Вас пятеро")

/**
 * Keyed by mode and title together, so a title paired with the other mode finds no subtitle.
 */
private val SUBTITLES: Map<Pair<PentaMode, String>, String> = mapOf(
    (PentaMode.FAMILY to "Ваша семья") to
        "Какая вы семья, где у вас пусто, на чём держится дом и куда он ведёт.",
    (PentaMode.FAMILY to "Каждый из вас") to
        "Что каждый приносит в семью, каково ему здесь, пары и чувства в доме.",
    (PentaMode.WORK to "Ваше дело") to
        "Где ваше дело сейчас, где утекают деньги и люди, на чём оно держится и как ему расти.",
    (PentaMode.WORK to "Люди в деле") to
        "Что каждый несёт делу, где всё держится на одном, как вести эту группу и какая в ней атмосфера."
)

private val SWITCH_SIZE = 40.dp

@Composable
fun PentaModeSwitch(mode: PentaMode, onChange: (PentaMode) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // Icons appear in the declaration order of PentaMode.entries, each in a fixed 40dp box
        // with a 26dp icon.
        PentaMode.entries.forEach { option ->
            Box(
                Modifier.size(SWITCH_SIZE).noRipple { onChange(option) },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Marks.painter(option.mark), option.title, Modifier.size(26.dp),
                    tint = Palette.text.copy(alpha = if (option == mode) 1f else OFF_ALPHA)
                )
            }
        }
    }
}

@Composable
fun PentaPage(
    title: String,
    mode: PentaMode,
    p: PentaProfile,
    names: List<String>,
    onPick: (Int, Int) -> Unit = { _, _ -> },
    unlocked: Boolean = Account.unlocked,
    others: List<Pair<String, Chart>> = emptyList(),
    selected: Int? = null,
    onSelect: (Int?) -> Unit = {}
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // When the mode and title pair has no subtitle, nothing is drawn here and the section
        // below still renders.
        SUBTITLES[mode to title]?.let { Text(it, color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp) }
        when {
            // The lock check comes first, so a locked account sees ForSubscribers under every
            // title in both modes.
            !unlocked -> ForSubscribers(title)
            // Any mode other than WORK takes the family branch, and a title outside the two known
            // ones renders only the subtitle.
            mode != PentaMode.WORK -> when (title) {
                "Ваша семья" -> FamilyStory(p, names, others)
                "Каждый из вас" -> FamilyMembers(p, names, onPick)
                else -> {}
            }
            else -> when (title) {
                "Ваше дело" -> WorkStory(p, names, others, selected, onSelect)
                "Люди в деле" -> WorkPeople(p, names, selected)
                else -> {}
            }
        }
    }
}

@Composable
fun PentaNote(text: String) {
    Text(text, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
}

/**
 * Walks names by index and keeps each member whose fieldsOf contains the gate, comma-joined in
 * index order; the result is an empty string when nobody holds it.
 */
fun holdersNote(p: PentaProfile, gate: Int, names: List<String>): String =
    names.indices.filter { gate in p.fieldsOf(it) }.joinToString { names[it] }

const val PENTA_MAP_TAB = "Пента"

fun tridentNote(p: PentaProfile): String {
    // getValue throws for any letter other than f, n or p, so trident must be "none" or built only
    // from those letters; for example, "fp" gives "собраны: будущее, прошлое".
    val tenses = mapOf('f' to "будущее", 'n' to "настоящее", 'p' to "прошлое")
    val words = if (p.trident == "none") emptyList() else p.trident.map { tenses.getValue(it) }
    return if (words.isEmpty()) "ни одна из трёх верхних опор не собрана"
           else "собраны: " + words.joinToString()
}

/** Shows the first two plain paragraphs of the text, skipping quotes and headings. */
@Composable
fun Brief(key: TextKey) {
    // When the subject has no text for this key, the function returns before drawing anything.
    val full = rememberSubject(key.subject)[key.key] ?: return
    // Paragraphs are split on a blank line that may contain whitespace, then trimmed, so the quote
    // and heading prefixes are tested on the trimmed text.
    val shown = full.split(Regex("\\n\\s*\\n")).map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("> ") && !it.startsWith("## ") }
    Markup(shown.take(2).joinToString("\n\n"))
}

@Composable
fun WhoLines(lines: List<String>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        lines.forEach { line ->
            Text(
                line,
                color = Palette.text,
                fontSize = 14.sp,
                lineHeight = 19.sp
            )
        }
    }
}

fun yearsWord(n: Int): String {
    // 11–14 are checked first because they take "лет" even though they end in 1–4: 21 → "21 год",
    // 12 → "12 лет", 33 → "33 года".
    val word = when { n % 100 in 11..14 -> "лет"
               n % 10 == 1 -> "год"
               n % 10 in 2..4 -> "года" else -> "лет" }
    return "$n $word"
}

/** e.g. "33 года · старшее поколение". */
fun ageNote(p: PentaProfile, m: Int): String {
    // A zero or negative age is dropped, and if there is no generation either the result is an
    // empty string.
    val age = p.ages[m].takeIf { it > 0 }
    // A generation is named only when genCount is at least 2, and child and young are tested
    // before generations[m] == 0, so they take precedence over "старшее поколение".
    val generation = if (p.genCount < 2) null else when {
        p.child(m) -> "ребёнок"
        p.young(m) -> "младшее поколение"
        p.generations[m] == 0 -> "старшее поколение"
        else -> "среднее поколение"
    }
    return listOfNotNull(age?.let(::yearsWord), generation).joinToString(" · ")
}

/**
 * 1 → "в одном месте" and 3 → "в 3 местах"; no other counts get a different form.
 */
private fun spots(n: Int) = if (n == 1) "в одном месте" else "в $n местах"

/**
 * Each part is included only when its count is positive, and parts keep this fixed order joined by
 * " · "; when every count is zero the fallback sentence is returned.
 */
fun bondNote(b: PentaProfile.Bond, names: List<String>): String =
    listOf(
        "притяжение — ${spots(b.pull)}".takeIf { b.pull > 0 },
        "уступает ${names[b.a]} — ${spots(b.yieldA)}".takeIf { b.yieldA > 0 },
        "уступает ${names[b.b]} — ${spots(b.yieldB)}".takeIf { b.yieldB > 0 },
        "ведёт ${names[b.a]} — ${spots(b.leadA)}".takeIf { b.leadA > 0 },
        "ведёт ${names[b.b]} — ${spots(b.leadB)}".takeIf { b.leadB > 0 },
        "одинаково у обоих — ${spots(b.same)}".takeIf { b.same > 0 }
    ).filterNotNull().joinToString(" · ")
        .ifEmpty { "общих связей нет: каждый остаётся при своём" }

/** Groups the members near [m] by whether it is lighter, heavier or both next to them. */
fun nearNote(p: PentaProfile, m: Int, names: List<String>): String =
    p.nearby(m).let { nb ->
        listOf(nb.filter { it.second > it.third }.ifEmpty { null }
                    ?.joinToString(prefix = "легче рядом: ", transform = { names[it.first] }),
               nb.filter { it.second < it.third }.ifEmpty { null }
                    ?.joinToString(prefix = "тяжелее рядом: ", transform = { names[it.first] }),
               nb.filter { it.second == it.third }.ifEmpty { null }
                    ?.joinToString(prefix = "то легче, то тяжелее рядом: ",
                                   transform = { names[it.first] }))
            .mapNotNull { it }.joinToString(" · ")
    }

/** Heading and line about the member who stands apart, or null when there is none. */
fun sideTitle(p: PentaProfile, names: List<String>): Pair<String, String>? = when {
    // third wins over center and apart, and the pair shown is the bond with the largest pull;
    // maxBy throws on an empty bonds list, so a set third requires at least one bond.
    p.third != null -> {
        val bond = p.bonds.maxBy { it.pull }
        "Кто чаще третий" to (names[p.third!!] + " · ближе друг к другу: " +
            names[bond.a] + " и " + names[bond.b])
    }
    p.center != null -> "Кто посередине" to names[p.center!!]
    p.apart != null -> "Кто чаще в стороне" to names[p.apart!!]
    else -> null
}

val AUTHORITY_TITLES = mapOf(
    Authority.EMOTIONAL to "Решает не сразу",
    Authority.SACRAL to "Отвечает на вопрос «да или нет»",
    Authority.SPLENIC to "Знает в первый миг",
    Authority.EGO to "Решает по своему желанию",
    Authority.SELF to "Решает по тому, куда тянет",
    Authority.MENTAL to "Решает, проговорив вслух",
    Authority.LUNAR to "Решает за месяц"
)

fun closersNote(p: PentaProfile, others: List<Pair<String, Chart>>,
                weight: List<Int>, plain: (Int) -> String): List<String> =
    p.closers(others, weight).take(3).map { (profile, gates) ->
        profile + " — " + gates.joinToString(transform = plain)
    }
