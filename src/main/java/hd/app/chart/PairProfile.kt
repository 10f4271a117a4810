/*
 * Builds the text keys and the Compose tab that compare two profiles. The keys name a subject,
 * sorted axes and a fixed context and view. `pairProfileKeys` lists every key that
 * `PairProfileTab` may look up, and both run the same helpers: `cases`, `angleId`, `meetings`,
 * `crossings` and `changing`. A change to the lookups in the tab needs the same change in
 * `pairProfileKeys`. The tab shows the header to everyone and the folded sections only when
 * `Account.unlocked` is set. It renders each section's text only if the subject holds that key.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.theme.Palette
import hd.engine.CrossAngle
import hd.engine.Profile

import java.time.LocalDate

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Used both as the first word of every key and as the subject passed to `rememberSubject`, so
 * changing it renames every key.
 */
private const val SUBJECT = "profpair"

// Ключ текста: предмет, затем отсортированные оси вместе с контекстом пары, в конце вид.
private fun key(vararg axes: String): String =
    (listOf(SUBJECT) + (axes.toList() + "context=pair").sorted() + "view=full").joinToString(" ")

/**
 * Follows the tab's order: cases, angle, bridge, changing, crossings, both sides, then each
 * profile. When the two profiles are equal, the last loop adds the same profile key twice.
 */
fun pairProfileKeys(first: Profile, second: Profile): List<String> {
    val out = mutableListOf<String>()
    for (c in cases(first, second)) out += key(c)
    // Puts the two ids in `ANGLES` order so the pair is unordered: left with right gives
    // "angle=right-left", because right has index 0.
    val angle = listOf(angleId(first), angleId(second)).let { if (ANGLES.indexOf(it[0]) <= ANGLES.indexOf(it[1])) it[0] to it[1] else it[1] to it[0] }
    out += key("angle=${angle.first}-${angle.second}")
    val meet = meetings(first, second)
    // Meetings can number from zero to four, and any count above one falls into "many".
    out += key("bridge=" + when { meet.isEmpty() -> "none"; meet.size == 1 -> "one"; else -> "many" })
    // Added once even when both profiles are changing.
    if (changing(first) || changing(second)) out += key("add=changing")
    for (g in crossings(meet).keys) out += key(g)
    for ((side, pair) in listOf("personality" to (first.personality to second.personality), "design" to (first.design to second.design))) {
        out += key("side=$side")
        out += key("lines=${min(pair.first, pair.second)}-${max(pair.first, pair.second)}", "side=$side")
    }
    for (p in listOf(first, second)) out += key("profile=${p.personality}-${p.design}")
    return out
}

/** Вкладка профиля пары: сводка обоих профилей, затем для подписчиков разделы угла,
 * встреч, линий и каждого из двоих. */
@Composable
fun PairProfileTab(first: Profile, second: Profile, firstName: String, secondName: String, firstBorn: LocalDate, secondBorn: LocalDate) {
    val t = rememberSubject(SUBJECT)
    // Builds the same key as `pairProfileKeys` and returns null when the subject has no text for
    // it; every caller then skips `Markup`.
    fun text(vararg axes: String): String? = t[key(*axes)]
    TocAlwaysShown()

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Заголовок пары и сводка обоих профилей.
        Column {
            Text("$first + $second", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Palette.text, modifier = Modifier.padding(top = 6.dp))
            Text("$firstName — $first · $secondName — $second", fontSize = 12.sp, color = Palette.textMuted, lineHeight = 16.sp)
        }
        // Locked accounts see only the pair header and the subscriber notice.
        if (!Account.unlocked) {
            ForSubscribers("Профиль в паре")
        } else {

            for (c in cases(first, second)) text(c)?.let { Markup(it) }

            Column(Modifier.fillMaxWidth()) {
                val aId = angleId(first); val bId = angleId(second)
                // Uses the same ordering as the angle key so the lookup matches. The suffix keeps
                // the unsorted ids so each name stays next to its own angle.
                val (lo, hi) = if (ANGLES.indexOf(aId) <= ANGLES.indexOf(bId)) aId to bId else bId to aId
                PairFold(
                    "Угол", "prof-angle", big = true,
                    suffix = "$firstName — ${ANGLE_NAMES.getValue(aId)} · $secondName — ${ANGLE_NAMES.getValue(bId)}",
                    true,
                ) { text("angle=$lo-$hi")?.let { Markup(it) } }

                // Computed once and shared by the bridge text and the crossing groups below.
                val meetSection = meetings(first, second)
                PairFold("Где вы встречаетесь", "prof-meet", big = true) {
                    text("bridge=" + when {
                        meetSection.isEmpty() -> "none"; meetSection.size == 1 -> "one"; else -> "many"
                    })?.let { Markup(it) }
                    if (changing(first) || changing(second)) text("add=changing")?.let { Markup(it) }

                    // Only personality-to-design meetings form groups. Every group fold except the
                    // last draws a divider.
                    val groups = crossings(meetSection).entries.toList()
                    if (groups.isNotEmpty()) Column(Modifier.fillMaxWidth()) {
                        groups.forEachIndexed { i, (kGroup, ms) ->
                            PairFold(crossTitle(ms, firstName, secondName), "prof-${kGroup}",
                                divider = i != groups.lastIndex) { text(kGroup)?.let { Markup(it) } }
                        }
                    }
                }

                PairFold("Линия к линии", "prof-lines", big = true) {
                    Column(Modifier.fillMaxWidth()) {
                        listOf(
                            Triple("Личность к личности", "personality", first.personality to second.personality),
                            Triple("Дизайн к дизайну", "design", first.design to second.design),
                        ).forEachIndexed { i, (name, axis, p) ->
                            val (la, lb) = min(p.first, p.second) to max(p.first, p.second)
                            // Only the first of the two folds draws a divider.
                            PairFold(name, "prof-$axis", divider = i == 0) {
                                text("side=$axis")?.let { Markup(it) }
                                text("lines=$la-$lb", "side=$axis")?.let { Markup(it) }
                            }
                        }
                    }
                }

                PairFold("Каждый из вас", "prof-each", big = true) {
                    Column(Modifier.fillMaxWidth()) {
                        // Equal profiles collapse into one fold. The suffix lists each person's
                        // sixth-line phase, and `ifEmpty` drops the suffix when the profile has no
                        // sixth line.
                        if (first == second) {
                            val phases = listOf(firstName to firstBorn, secondName to secondBorn).mapNotNull { (who, born) ->
                                sixPhase(first, born)?.let { "$who — ${PHASE_NAMES[it - 1]}" }
                            }
                            PairFold("У обоих · $first", "prof-both", suffix = phases.joinToString(" · ").ifEmpty { null }, divider = false) {
                                text("profile=${first.personality}-${first.design}")?.let { Markup(it) }
                            }
                        } else {
                            listOf(
                                Triple(firstName, first, firstBorn),
                                Triple(secondName, second, secondBorn),
                            ).forEachIndexed { i, (name, p, born) ->
                                val ph = sixPhase(p, born)?.let { " · ${PHASE_NAMES[it - 1]}" }.orEmpty()
                                // The fold id is built from the person's name.
                                PairFold("$name · $p$ph", "prof-$name", divider = i == 0) {
                                    text("profile=${p.personality}-${p.design}")?.let { Markup(it) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The order here decides which angle comes first in angle keys.
 */
private val ANGLES = listOf("right", "left", "jux")
/**
 * `getValue` finds an entry because `angleId` returns only these three ids.
 */
val ANGLE_NAMES = ANGLES.zip(listOf("личная судьба", "межличностная карма", "фиксированная судьба")).toMap()

private fun tone(l: Int, r: Int): String {
    if (l == r) return "резонанс"
    val d = r - l
    return when {
        d == 3 -> "гармония"
        d == 1 && l % 2 == 1 -> "противоположные"
        else -> "диссонанс"
    }
}

/**
 * Indexed by the `sixPhase` result minus one, so phases 1 to 3 map to indices 0 to 2.
 */
private val PHASE_NAMES = listOf("до крыши", "на крыше", "после крыши")

/** Фаза шестой линии по возрасту: до 30 лет — 1, до 50 — 2, затем 3; null, если шестой линии нет. */
private fun sixPhase(p: Profile, born: LocalDate): Int? {
    if (p.personality != 6 && p.design != 6) return null
    // `Period.years` counts only whole years, so someone a day short of 30 is 29 and gets phase 1.
    // The age is taken from today's date, so the phase changes over time.
    val age = java.time.Period.between(born, LocalDate.now()).years
    return when {
        age < 30 -> 1
        age < 50 -> 2
        else -> 3
    }
}

/** Ключи особых сочетаний двух профилей. */
private fun cases(a: Profile, b: Profile): List<String> {
    val out = mutableListOf<String>()
    // Both sides must differ by exactly 3, as with 1/4 and 4/1.
    if (abs(a.personality - b.personality) == 3 && abs(a.design - b.design) == 3) out += "case=harmony-both"
    // Relies on `Profile`'s equals.
    if (a == b) out += "case=resonance-both"
    if (listOf(a.personality, a.design).contains(2) && listOf(b.personality, b.design).contains(2)) {
        out += "case=both-second"
    }
    return out
}

/**
 * Every angle other than `LEFT` and `JUXTAPOSITION` maps to "right".
 */
fun angleId(p: Profile) = when (p.angle) {
    CrossAngle.LEFT -> "left"
    CrossAngle.JUXTAPOSITION -> "jux"
    else -> "right"
}

/**
 * True when the two lines are 3 apart, as in 1/4 or 6/3.
 */
private fun changing(p: Profile) = abs(p.personality - p.design) == 3

/** Точки встречи двух профилей: линии первого, совпадающие с линиями второго
 * или отличающиеся от них на 3. */
fun meetings(first: Profile, second: Profile): List<Meeting> {
    // `crossings` and `crossTitle` compare against these side labels, so they must stay identical.
    val pin = listOf(first.personality to "личность", first.design to "дизайн")
    val sin = listOf(second.personality to "личность", second.design to "дизайн")
    val out = mutableListOf<Meeting>()
    // Makes four comparisons. For 3/5 with 6/2 it finds 3–6 (personality to personality) and 5–2
    // (design to design), but no crossing.
    for ((g1, s1) in pin) for ((g2, s2) in sin) {
        if (g1 == g2 || abs(g1 - g2) == 3) out += Meeting(g1, s1, g2, s2)
    }
    return out
}

/** Встречи личности с дизайном, сгруппированные по ключу cross=<линия личности>-<линия дизайна>. */
private fun crossings(meets: List<Meeting>): Map<String, List<Meeting>> =
    meets
        .filter { it.aSide != it.bSide }
        .groupBy { if (it.aSide == "личность") "cross=${it.a}-${it.b}" else "cross=${it.b}-${it.a}" }

private fun crossTitle(ms: List<Meeting>, namedA: String, namedB: String): String {
    // A group holds several meetings only when both cross directions have the same lines. In that
    // case each person is on both sides, so the title is the general one.
    if (ms.size > 1) return "Каждый знает одно и живёт другим"
    val m = ms.first()
    // `aSide` belongs to the first profile, so the person met on their personality side is the one
    // who "knows" and the other "lives it".
    val (personName, designName) = if (m.aSide == "личность") namedA to namedB else namedB to namedA
    return "$personName знает, $designName живёт этим"
}
