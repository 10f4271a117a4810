/*
 * Renders a pair tab that compares two charts by type and then by authority, with texts read from
 * keyed maps. PairTypeTab folds manifesting generator into generator and sorts the two base types,
 * so the pair key does not depend on which person comes first. It checks what exists only in the
 * joint chart built from both activation lists. It then shows intro, full, per-person and add-on
 * texts, and ends with PairAuthority. Full texts need Account.unlocked; otherwise a subscriber
 * prompt is shown. pairAuthorityKeys builds the same authority keys that PairAuthority reads.
 */
package hd.app.chart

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
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.Center
import hd.engine.Definition
import hd.engine.Derived
import hd.engine.HdType
import hd.engine.Names

/**
 * Subject name passed to rememberSubject for type texts; typePart writes the same prefix as a
 * literal, so the two strings must stay equal.
 */
private const val SUBJECT = "typepair"

/** Текст пары типов по ключу: add, pair и side входят в ключ, только если заданы. */
private fun typePart(map: Map<String, String>, pair: String?, part: String, side: HdType? = null, add: String? = null): String? =
    map["typepair" + (add?.let { " add=$it" } ?: "") +
        " context=pair" + (pair?.let { " pair=$it" } ?: "") +
        " part=$part" + (side?.let { " side=${id(it)}" } ?: "") + " view=full"]

/** Порядок базовых типов: в ключе пары первым идёт тот, что раньше в списке. */
private val ORDER = listOf(HdType.GENERATOR, HdType.PROJECTOR, HdType.MANIFESTOR, HdType.REFLECTOR)
/**
 * Subject for authority texts; the keys in authorityText, pairAuthorityKeys and PairAuthority
 * begin with this same word written out.
 */
private const val AUTH_SUBJECT = "authpair"

/** Названия авторитетов для экрана по их id. */
private val AUTHORITY_NAMES = mapOf(
    "emotional" to "Эмоциональный",
    "sacral" to "Сакральный",
    "splenic" to "Селезёночный",
    "egoman" to "Эго манифестора",
    "egoproj" to "Эго проектора",
    "self" to "Самопроецируемый",
    "mental" to "Ментальный",
    "lunar" to "Лунный",
)

/** Порядок авторитетов: в ключе пары первым идёт тот, что раньше в списке. */
private val AUTHORITY_ORDER = listOf("emotional", "sacral", "splenic", "egoman", "egoproj", "self", "mental", "lunar")

/**
 * Builds an authority key like typePart but with no part or side; e.g. pair "emotional-sacral"
 * gives "authpair context=pair pair=emotional-sacral view=full", and add "emotional" with no pair
 * gives "authpair add=emotional context=pair view=full".
 */
private fun authorityText(map: Map<String, String>, pair: String?, add: String? = null): String? =
    map["authpair" + (add?.let { " add=$it" } ?: "") +
        " context=pair" + (pair?.let { " pair=$it" } ?: "") + " view=full"]

/** Эго делится по типу: у манифестора — egoman, у остальных — egoproj. */
private fun authorityId(a: Authority, type: HdType): String = when (a) {
    Authority.EMOTIONAL -> "emotional"
    Authority.SACRAL -> "sacral"
    Authority.SPLENIC -> "splenic"
    // Only this branch depends on type; a manifesting generator gets egoproj.
    Authority.EGO -> if (type == HdType.MANIFESTOR) "egoman" else "egoproj"
    Authority.SELF -> "self"
    Authority.MENTAL -> "mental"
    Authority.LUNAR -> "lunar"
}

/** Ключи текстов авторитета пары: сама пара, эмоциональный центр, определённый
 *  только вдвоём (если есть), и авторитет пары как целого. */
fun pairAuthorityKeys(first: Definition, second: Definition): List<String> {
    // The ego split uses each person's own Derived.type, so these ids match what PairAuthority
    // computes from the t1 and t2 that PairTypeTab passes in.
    val a = authorityId(Derived.authority(first), Derived.type(first))
    val b = authorityId(Derived.authority(second), Derived.type(second))
    // Ties keep the first person's id; e.g. sacral (index 1) and emotional (index 0) become base
    // emotional and quote sacral, so either order of the two people gives one key.
    val (base, quote) = if (AUTHORITY_ORDER.indexOf(a) <= AUTHORITY_ORDER.indexOf(b)) a to b else b to a
    // Joint chart from both activation lists; a center defined here but in neither chart alone is
    // one that only the pair defines.
    val combined = Definition(first.activations + second.activations)
    val emotionalKey = if (combined.definedCenters.contains(Center.SOLAR_PLEXUS) &&
        !first.definedCenters.contains(Center.SOLAR_PLEXUS) &&
        !second.definedCenters.contains(Center.SOLAR_PLEXUS)
    ) "authpair add=emotional context=pair view=full" else null
    // listOfNotNull drops the emotional key when the pair adds no new solar plexus, so the list
    // holds two or three keys; the whole key uses wholeId, where ego is not split by type.
    return listOfNotNull(
        "authpair context=pair pair=$base-$quote view=full",
        emotionalKey,
        "authpair context=pair whole=" + wholeId(Derived.authority(combined)) + " view=full",
    )
}

@Composable
private fun PairAuthority(first: Definition, second: Definition, t1: HdType, t2: HdType, firstName: String, secondName: String, basePosition: Int) {
    val a = authorityId(Derived.authority(first), t1)
    val b = authorityId(Derived.authority(second), t2)
    val (base, quote) = if (AUTHORITY_ORDER.indexOf(a) <= AUTHORITY_ORDER.indexOf(b)) a to b else b to a
    // Remembered per pair of definitions, so the joint chart is rebuilt only when either chart
    // changes.
    val combined = remember(first, second) { Definition(first.activations + second.activations) }
    // Эмоциональный центр определён только в паре, ни у кого по отдельности.
    val emotionalJoint = combined.definedCenters.contains(Center.SOLAR_PLEXUS) &&
        !first.definedCenters.contains(Center.SOLAR_PLEXUS) &&
        !second.definedCenters.contains(Center.SOLAR_PLEXUS)
    val subject = rememberSubject(AUTH_SUBJECT)
    // The header names each person's authority in the given order, while the fold title uses the
    // sorted base and quote; getValue throws on an unknown id, but authorityId returns only listed
    // ids.
    val header = "$firstName — ${AUTHORITY_NAMES.getValue(a).lowercase()} · $secondName — ${AUTHORITY_NAMES.getValue(b).lowercase()}"
    PairFold(
        AUTHORITY_NAMES.getValue(base) + " + " + AUTHORITY_NAMES.getValue(quote).replaceFirstChar { it.lowercase() },
        "auth-head",
        true,
        header,
        focus = basePosition,
    ) {
        // Pair text, e.g. "authpair context=pair pair=emotional-sacral view=full"; if it is
        // missing, neither it nor the emotional add-on is shown.
        val core = authorityText(subject, "$base-$quote")
        // The lock is checked before the text, so a locked account sees the prompt even when no
        // pair text exists.
        if (!Account.unlocked) {
            ForSubscribers("Как вы решаете вдвоём")
        } else if (core != null) {
            Markup(core)
            if (emotionalJoint) { val p = authorityText(subject, null, "emotional"); if (p != null) Markup(p) }
        }
        // Авторитет пары как одного целого.
        if (Account.unlocked) {
            // Shown whenever unlocked, even if the pair text was missing; this is the same key as
            // the last one from pairAuthorityKeys.
            subject["authpair context=pair whole=" + wholeId(Derived.authority(combined)) + " view=full"]?.let {
                Text("Ваша пара как одно целое", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                Markup(it)
            }
        }
    }
}

/**
 * Authority id for the pair as a whole; unlike authorityId, ego maps to a single id with no type
 * split.
 */
private fun wholeId(a: Authority): String = when (a) {
    Authority.EMOTIONAL -> "emotional"
    Authority.SACRAL -> "sacral"
    Authority.SPLENIC -> "splenic"
    Authority.EGO -> "ego"
    Authority.SELF -> "self"
    Authority.MENTAL -> "mental"
    Authority.LUNAR -> "lunar"
}

@Composable
fun PairTypeTab(first: Definition, second: Definition, firstName: String, secondName: String, basePosition: Int = 0) {
    val t1 = Derived.type(first)
    val t2 = Derived.type(second)
    // Manifesting generators count as generators for the pair key; e.g. manifesting generator with
    // projector gives pair "generator-projector".
    val a = base(t1)
    val b = base(t2)
    val (type1, type2) = if (ORDER.indexOf(a) <= ORDER.indexOf(b)) a to b else b to a
    val pair = id(type1) + "-" + id(type2)
    // Raw types are kept to detect a manifesting generator, which gets its own add=mg section.
    val managing = t1 == HdType.MANIFESTING_GENERATOR || t2 == HdType.MANIFESTING_GENERATOR
    // Сакрал и связь Горла с мотором, которые появляются только в паре.
    val combined = remember(first, second) { Definition(first.activations + second.activations) }
    // True only when the joint chart defines the Sacral and neither chart alone does.
    val joint = combined.definedCenters.contains(Center.SACRAL) &&
        !first.definedCenters.contains(Center.SACRAL) && !second.definedCenters.contains(Center.SACRAL)
    // Same check for a throat-to-motor link that forms only in the joint chart.
    val throatJoint = combined.throatConnectedToMotor &&
        !first.throatConnectedToMotor && !second.throatConnectedToMotor
    val subject = rememberSubject(SUBJECT)
    TocAlwaysShown()
    Column(Modifier.fillMaxWidth()) {
        // The header uses each person's unmerged type name; the fold title uses the sorted base
        // types.
        val header = "$firstName — ${Names.of(t1).lowercase()} · $secondName — ${Names.of(t2).lowercase()}"
        PairFold(
            Names.of(type1) + " + " + Names.of(type2).replaceFirstChar { it.lowercase() },
            "type-head",
            true,
            header,
            true,
        ) {
            // Key e.g. "typepair context=pair pair=generator-projector part=intro view=full";
            // without an intro the fold stays empty, including the per-person blocks below.
            val intro = typePart(subject, pair, "intro")
            if (intro != null) {
                Markup(intro)
                // Полный текст — только с подпиской.
                val fullText = typePart(subject, pair, "full")
                if (fullText != null && Account.unlocked) {
                    // Headed sections become folds inside the column; the closing quote is shown
                    // after the column.
                    val (joints, arrival) = sections(fullText)
                    Column(Modifier.fillMaxWidth()) {
                        if (joint || throatJoint) {
                            // Joint-only texts carry no pair in their key, e.g. "typepair
                            // add=sacral context=pair part=full view=full", so one text serves
                            // every type pair.
                            PairFold("Сила, которая есть только вдвоём", pair + "joint") {
                                if (joint) typePart(subject, null, "full", add = "sacral")?.let { Markup(it) }
                                if (throatJoint) typePart(subject, null, "full", add = "motor")?.let { Markup(it) }
                            }
                        }
                        for ((name, text) in joints) {
                            // Fold ids join the pair key and the section heading.
                            PairFold(name, pair + name) {
                                Markup(text)
                            }
                        }
                        if (managing) {
                            // This key keeps the pair, e.g. "typepair add=mg context=pair
                            // pair=generator-projector part=full view=full"; the fold appears only
                            // if that text exists.
                            typePart(subject, pair, "full", add = "mg")?.let {
                                PairFold("Манифестирующий генератор", pair + "mg") {
                                    Markup(it)
                                }
                            }
                        }
                    }
                    if (arrival != null) Markup(arrival)
                } else {
                    ForSubscribers("Подробное описание")
                }
                Text("Что важно вам", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                // Одинаковые базовые типы — один общий блок на обоих.
                val sides = if (a == b) listOf(a to "$firstName и $secondName") else listOf(a to firstName, b to secondName)
                Column(Modifier.fillMaxWidth()) {
                    for ((i, pair2) in sides.withIndex()) {
                        val (side, name) = pair2
                        // A divider is drawn under every fold except the last.
                        PairFold(name, pair + name, divider = i != sides.lastIndex) {
                            // Side key, e.g. "typepair context=pair pair=generator-projector
                            // part=intro side=projector view=full"; the intro shows even when
                            // locked.
                            typePart(subject, pair, "intro", side)?.let { Markup(it) }
                            val text = typePart(subject, pair, "full", side)
                            // The prompt appears both when locked and when the side's full text is
                            // missing.
                            if (text != null && Account.unlocked) Markup(text) else ForSubscribers("Этот раздел")
                        }
                    }
                }
            }
        }
        // The authority section follows the type fold in the same column and is shown even when
        // the type intro is missing.
        PairAuthority(first, second, t1, t2, firstName, secondName, basePosition)
    }
}

/** Разбор полного текста пары: строки с `> ` собираются в завершающую цитату,
 *  остальное режется по заголовкам `## ` на пары «заголовок — текст». */
private fun sections(full: String): Pair<List<Pair<String, String>>, String?> {
    // Quote lines keep their "> " prefix; if there are none, the quote is null.
    val quotes = full.lines().filter { it.startsWith("> ") }.joinToString("\n").ifBlank { null }
    val body = full.lines().filterNot { it.startsWith("> ") }.joinToString("\n")
    // Splits at each line starting with "## " and drops any text before the first heading; e.g.
    // "Intro\n## Roles\nText\n> Q" gives [("Roles", "Text")] and the quote "> Q".
    val blocks = body.split(Regex("^## ", RegexOption.MULTILINE)).drop(1).map { block ->
        val name = block.substringBefore('\n').trim()
        // A heading with no following line gets empty text.
        name to block.substringAfter('\n', "").trim()
    }
    return blocks to quotes
}

/**
 * Only manifesting generator is changed; every other type passes through.
 */
private fun base(t: HdType): HdType = if (t == HdType.MANIFESTING_GENERATOR) HdType.GENERATOR else t

private fun id(t: HdType) = when (t) {
    // Manifesting generator shares the generator id, so side and pair keys never name it
    // separately.
    HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "generator"
    HdType.PROJECTOR -> "projector"
    HdType.MANIFESTOR -> "manifestor"
    HdType.REFLECTOR -> "reflector"
}
