/*
 * Renders two Compose guides about a working group described by a PentaProfile: WorkStory covers
 * the group's structure, gaps and growth, and WorkPeople covers each person and shared topics.
 * Each guide first passes the whole profile, the names and the optional leader through teamOf
 * inside remember. Its sections then mostly read the resulting profile p and the names list, whose
 * indices match p.members. Gate numbers, pillar keys, enum values and sizes become Russian labels
 * through the maps below and PentaWorkTexts, and private helpers join member names by index into
 * one-line notes. LeaderPart gets the unreduced profile and reports taps through onLeader, so the
 * caller holds the leader and recomposes with the new value.
 */
package hd.app.chart

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.PentaProfile
import hd.app.data.PentaView
import hd.app.data.PentaWorkTexts
import hd.app.data.pentaType
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.Chart
import hd.engine.HdType

const val WORK_PEOPLE_TAB = "Люди в деле"
const val WORK_STORY_TAB = "Ваше дело"

/**
 * Labels for twelve gate numbers. workPlain looks them up with getValue, so any gate outside these
 * keys throws NoSuchElementException.
 */
private val WORK_PLAIN = mapOf(
    15 to "надёжность",
    5 to "культура",
    46 to "координация",
    29 to "обязательство",
    14 to "способность",
    2 to "видение",
    1 to "результат",
    8 to "образ",
    7 to "планирование",
    31 to "администрирование",
    13 to "учёт",
    33 to "надзор",
)

/**
 * Keyed by the six pillar keys, which DECIDE_TITLES repeats. Every lookup in this file uses
 * getValue, so a pillar whose key is missing here throws.
 */
private val WORK_PILLAR_TITLES = mapOf(
    "5-15" to "Надёжность и культура",
    "2-14" to "Способность и видение",
    "29-46" to "Координация и обязательство",
    "7-31" to "Планирование и администрирование",
    "1-8" to "Результат и образ",
    "13-33" to "Учёт и надзор",
)

/**
 * Keyed by group size. The lookup at the end of WorkStory is nullable, so sizes other than 3, 4
 * and 5 add no note.
 */
internal val LEADER_WORDS = mapOf(
    3 to "пока не нужен",
    4 to "не нужен: всё держится внутри",
    5 to "нужен",
)

internal val WORK_VORTEX_WORDS = mapOf(
    "both" to "есть и то, и другое",
    "power" to "способность есть, видения нет",
    "vision" to "видение есть, способности нет",
    "none" to "нет ни того, ни другого",
)

internal val LINE_WORDS = mapOf(
    1 to "Детализация",
    2 to "Потенциал",
    3 to "Решимость",
    4 to "Нетворкинг",
    5 to "Маркетинг",
    6 to "Лидерство",
)

/**
 * WorkStory iterates every Harmony entry and looks its title up with getValue, so each entry needs
 * a title here.
 */
private val HARMONY_TITLES = mapOf(
    PentaProfile.Harmony.DETAIL to "Детализация и нетворкинг",
    PentaProfile.Harmony.TALENT to "Потенциал и маркетинг",
    PentaProfile.Harmony.RESOLVE to "Решимость и лидерство",
)

/**
 * Ranking used when sorting harmonies: "full" first, then "lack", then "loss".
 */
internal val HARMONY_ORDER = listOf("full", "lack", "loss")

/**
 * Titles for centers that p.openMajority may return. The lookup uses getValue, so any center
 * missing here throws while rendering "Как вести эту группу".
 */
private val LEAD_WORDS = mapOf(
    Center.AJNA to "Ясные задания",
    Center.HEART to "Признание без просьбы",
    Center.ROOT to "Без гонки",
    Center.SOLAR_PLEXUS to "Без столкновений",
    Center.SPLEEN to "Проверять, за что держатся",
    Center.G to "«Вам здесь удобно?»",
)

/**
 * Key 2 stands for "two or more", so the getValue in WorkPeople needs p.generators to be 0, 1 or
 * 2.
 */
private val GENERATOR_WORDS = mapOf(
    0 to "Генераторов нет",
    1 to "Генератор один",
    2 to "Генераторов двое и больше",
)

/**
 * Generator kinds are covered by GENERATOR_WORDS instead, so p.otherTypes must yield only these
 * three types.
 */
private val TYPE_WORDS = mapOf(
    HdType.PROJECTOR to "Проектор",
    HdType.MANIFESTOR to "Манифестор",
    HdType.REFLECTOR to "Рефлектор",
)

private val CHEM_WORDS = mapOf(
    PentaProfile.Chem.LOWERED to "здесь тяжелее, чем вне дела",
    PentaProfile.Chem.LIFTED to "здесь раскрывается",
    PentaProfile.Chem.RECEIVER to "группа многое в этом человеке меняет",
    PentaProfile.Chem.GIVER to "многое меняет в других",
    PentaProfile.Chem.EVEN to "ровно",
)

/**
 * Keyed by the strings that p.inside returns for the chosen leader.
 */
private val INSIDE_TITLES = mapOf(
    "strong" to "Глубоко в группе",
    "part" to "Держит своё",
    "weak" to "Со стороны",
)

/**
 * Keyed by the lowercase names that pentaType returns.
 */
private val ALPHA_TYPE_WORDS = mapOf(
    "generator" to "генератор",
    "projector" to "проектор",
    "manifestor" to "манифестор",
    "reflector" to "рефлектор",
)

/**
 * Sizes after one person joins, so whatIfNote works only for current groups of three to five.
 */
private val WHATIF_SIZE = mapOf(
    4 to "вас станет четверо",
    5 to "вас станет пятеро",
    6 to "вас станет шестеро",
)

/**
 * Decision topics per pillar, keyed like WORK_PILLAR_TITLES.
 */
private val DECIDE_TITLES = mapOf(
    "5-15" to "Ритм и порядок",
    "2-14" to "Деньги и направление",
    "29-46" to "Кто за что берётся",
    "7-31" to "Планы и правила",
    "1-8" to "Что вы выпускаете и как это видят",
    "13-33" to "Цифры и выводы",
)

/** Гайд «Ваше дело». leader — кого вынести за скобки (null = вся группа). */
@Composable
fun WorkStory(
    whole: PentaProfile,
    allNames: List<String>,
    others: List<Pair<String, Chart>> = emptyList(),
    leader: Int? = null,
    onLeader: (Int?) -> Unit = {},
) {
    // Recomputed only when the profile, names or leader change. p and names stay index-aligned,
    // with the leader removed when teamOf allows it.
    val (p, names) = remember(whole, allNames, leader) { teamOf(whole, allNames, leader) }
    // The middle text is the gap text for workMain when there is one. Otherwise it is the
    // "functional" text.
    Lead(PentaWorkTexts.stage(p), p.workMain?.let { PentaWorkTexts.gap(it) }
        ?: PentaWorkTexts.functional, PentaWorkTexts.vortex(p))
    Section("Кто есть кто", "penta-work", true) {
        Essence(PentaWorkTexts.who)
        // Only index 0 gets the "oldest" tag, so the order of names decides who gets it.
        names.forEachIndexed { i, name ->
            Point(name, if (i == 0) "старше всех" else "") {
                HolistKeyIllustration(18)
                Spacer(Modifier.height(6.dp))
                for (fact in workWho(p, i, names)) PentaNote(fact)
            }
        }
        Body(PentaWorkTexts.who)
        Ask(PentaWorkTexts.who)
    }
    Section("Где вы сейчас", "penta-work", true) {
        Body(PentaWorkTexts.stage(p))
        Ask(PentaWorkTexts.stage(p))
    }
    Section("Кто ведёт дело", "penta-work", true) {
        LeaderPart(whole, allNames, leader, onLeader)
    }
    // A functional group shows one summary. Otherwise the gaps section lists missing gates and
    // each broken pillar.
    if (p.functional) {
        Section("Все поля на месте", "penta-work", true) {
            Body(PentaWorkTexts.functional, includeTitle = true)
        }
    } else {
        Section("Где утекают деньги и люди", "penta-work", true) {
            Essence(PentaWorkTexts.gapsFrame)
            Point("Куда уходят деньги", p.workGaps.joinToString(" · ") { workPlain(it) }) {
                WorkStoryGaps(p)()
            }
            // The pillar's position i in brokenPillars is passed on to the detail content together
            // with the pillar.
            PentaWorkTexts.brokenPillars(p).forEachIndexed { i, pl ->
                Point(
                    WORK_PILLAR_TITLES.getValue(pl.key),
                    brokenNote(p, pl, names),
                ) {
                    WorkStoryPillarDetail(pl, i, p)()
                }
            }
            Body(PentaWorkTexts.gapsFrame)
            Ask(PentaWorkTexts.gapsFrame)
        }
    }
    // Only closed pillars count as what the business rests on. WorkPeople and workWho use the same
    // filter.
    val held = p.pillars.filter { it.closed }
    if (held.isNotEmpty()) {
        Section("На чём держится дело", "penta-work", true) {
            Essence(PentaWorkTexts.pillarsFrame)
            held.forEach { pl ->
                Point(WORK_PILLAR_TITLES.getValue(pl.key), holdNote(p, pl, names)) {
                    WorkStoryPillarTitle(pl)()
                }
            }
            Body(PentaWorkTexts.pillarsFrame)
            Ask(PentaWorkTexts.pillarsFrame)
        }
    }
    Section("Чем вы сильны", "penta-work", true) {
        Essence(PentaWorkTexts.linesFrame)
        // Harmonies are ordered by their value's position in HARMONY_ORDER, a partial one ranking
        // as "lack". The sort is stable, so equal ranks keep enum order.
        PentaProfile.Harmony.entries.sortedWith(HarmonyOrderComparator(p)).forEach { h ->
            Point(HARMONY_TITLES.getValue(h), harmonyNote(p, h)) {
                WorkStoryHarmony(p, h)()
            }
        }
        // The extra text appears only when all six lines are present in p.lines.
        if (p.lines.size == 6) Body(PentaWorkTexts.linesFull, includeTitle = true)
        Body(PentaWorkTexts.linesFrame)
        Ask(PentaWorkTexts.linesFrame)
    }
    Section("Куда идут деньги", "penta-work", true) {
        Body(PentaWorkTexts.vortex(p))
        Point("Будущее, настоящее, прошлое", tridentNote(p)) {
            WorkPeopleKeyContent(PentaWorkTexts.trident(p))()
        }
        Ask(PentaWorkTexts.vortex(p))
    }
    Section("Как расти", "penta-work", true) {
        Body(PentaWorkTexts.growthFrame, includeTitle = true)
        Body(PentaWorkTexts.change(p), includeTitle = true)
        // Runs only for more than three people. For each member, p.without lists the fields that
        // would be left uncovered, and orEmpty treats null as none. Example: with four people, if
        // removing the second leaves gate 15 uncovered, the note reads "Без: <name> — опустеет:
        // надёжность".
        if (p.size > 3) names.forEachIndexed { i, name ->
            val rest = p.without(i, PentaProfile.WORK_WEIGHT).orEmpty()
            val lost = if (rest.isEmpty()) "новых пробелов не будет" else "опустеет: " + rest.joinToString { workPlain(it) }
            PentaNote("Без: $name — $lost")
        }
        if (!p.functional) {
            Point("Кого искать", p.workGaps.joinToString(" · ") { "${workPlain(it)} — ${hireNote(it)}" }) {
                WorkPeopleKeyContent(PentaWorkTexts.hire)()
            }
            Point("Кого из ваших карт позвать") {
                WorkStoryClosersContent(p, others)()
            }
            // Each (name, chart) pair is paired with its own chart, so closers can rank by chart
            // and still return the names. At most three candidates are kept.
            val fits = p.closers(others.map { it to it.second }, PentaProfile.WORK_WEIGHT).take(3).map { it.first }
            if (fits.isNotEmpty()) {
                Essence(PentaWorkTexts.whatIfFrame)
                fits.forEach { (name, chart) ->
                    Point("Если позвать: $name", whatIfNote(p.whatIf(chart), names)) {
                        HolistBackupIllustration()
                    }
                }
                // Text for the size the group would reach with one more person.
                Body(PentaWorkTexts.whatIf(p.size + 1), includeTitle = true)
                Body(PentaWorkTexts.whatIfFrame)
            }
            Point("Если состав не собрать") {
                WorkPeopleKeyContent(PentaWorkTexts.split)()
            }
        }
        // Collects every member's waOf values, removes duplicates and orders them by position
        // among WA_NAMES keys. waHolders then lists who holds each one.
        val wa = p.members.indices.flatMap { p.waOf(it) }.distinct().sortedBy { WA_NAMES.keys.indexOf(it) }
        Point(
            "Кто понадобится, когда вырастете",
            if (wa.isEmpty()) "ни у кого" else wa.joinToString(" · ") { waHolders(p, it, names) },
        ) {
            WorkStoryWaContent(wa)()
        }
        Ask(PentaWorkTexts.change(p))
    }
    Section("Если вы ещё и семья", "penta-work", true) {
        Body(PentaWorkTexts.familyFrame, includeTitle = true)
        Body(PentaWorkTexts.family(p), includeTitle = true)
        // Extra family text appears only when p.genCount is at least two.
        if (p.genCount >= 2) Body(PentaWorkTexts.familyGens, includeTitle = true)
        Ask(PentaWorkTexts.familyFrame)
    }
    Section("Как это устроено", "penta-work", true) {
        p.pillars.forEach { pl ->
            PentaNote("${WORK_PILLAR_TITLES.getValue(pl.key)}: ${STATE_WORDS.getValue(pl.state)}")
        }
        // Uses whole.size, so this note describes the full group even when a leader has been set
        // aside.
        LEADER_WORDS[whole.size]?.let { PentaNote(it) }
    }
}

/** Гайд «Люди в деле»: карточки по людям + общие темы. leader — за скобками (null = вся группа). */
@Composable
fun WorkPeople(
    whole: PentaProfile,
    allNames: List<String>,
    leader: Int? = null,
) {
    // Same reduction as in WorkStory, so both guides describe the same team for a given leader.
    val (p, names) = remember(whole, allNames, leader) { teamOf(whole, allNames, leader) }
    Body(PentaWorkTexts.peopleFrame, includeTitle = true)
    val held = p.pillars.filter { it.closed }
    val brokenHere = PentaWorkTexts.brokenPillars(p)
    // Tracks which chemistry values already got their question, so across all cards each Chem
    // question is asked once, under the first person who has it.
    val seenChem = mutableSetOf<PentaProfile.Chem>()
    names.forEachIndexed { i, name ->
        Section(name, "penta-work-people", true) {
            // Fields are shown in WORK_WEIGHT order. indexOf returns -1 for a gate missing from
            // WORK_WEIGHT, which puts it first.
            val fields = p.fieldsOf(i).sortedWith(compareBy { PentaProfile.WORK_WEIGHT.indexOf(it) })
            PentaNote(buildList {
                add(if (fields.isEmpty()) {
                    "полей дела у этого человека нет"
                } else {
                    "приносит: " + fields.joinToString { workPlain(it) }
                })
                if (i == 0) add("старше всех")
            }.joinToString(" · "))
            if (p.isKey(i)) {
                Point("На этом человеке — середина дела", keyNote(p, i)) { WorkPeopleKeyContent(PentaWorkTexts.keyPerson)() }
            }
            val alone = p.uniqueOf(i)
            if (alone.isNotEmpty()) {
                PentaNote("только у этого человека в группе: " +
                    alone.joinToString { workPlain(it) })
            }
            // Pillars with no partner are dropped. The next line groups pillar titles by the
            // joined partner names, so each partner set gets one clause. Example: the same partner
            // on two pillars gives "<name> — a, b".
            val allies = p.allies(i).filter { it.second.isNotEmpty() }
            if (allies.isNotEmpty()) {
                val byPeople = allies.groupBy({ (_, pids) -> pids.map { names[it] }.joinToString() }, { (pl) -> WORK_PILLAR_TITLES.getValue(pl.key).lowercase() })
                PentaNote("опору пополам держит с: " +
                    byPeople.entries.joinToString("; ") { (who, where) -> "$who — ${where.joinToString()}" })
            }
            // PentaWorkTexts.role returns null for a role with no text, and then no point is shown
            // for that pillar.
            held.forEach { pl ->
                val r = p.role(i, pl)
                PentaWorkTexts.role(pl, r)?.let {
                    Point(WORK_PILLAR_TITLES.getValue(pl.key), roleWords(pl, r)) {
                        Body(it, includeTitle = true)
                    }
                }
            }
            p.shadows(i).forEach {
                Point("Куда уходят силы", "${workPlain(it)} — второй половины в группе нет") {
                    WorkPeopleShadowContent(it)()
                }
            }
            // Closed pillars where this person has no role at all.
            val empty = held.filter { p.role(i, it) == PentaProfile.Role.NONE }
            if (empty.isNotEmpty()) {
                PentaNote("Не участвует: ${empty.joinToString { WORK_PILLAR_TITLES.getValue(it.key).lowercase() }} — это держат другие.")
            }
            val chem = p.chem(i)
            Point(
                "Каково здесь",
                buildList {
                    add(CHEM_WORDS.getValue(chem))
                    val near = nearNote(p, i, names)
                    if (near.isNotEmpty()) add(near)
                }.joinToString(" · "),
            ) {
                WorkPeopleChemContent(chem)()
            }
            // add returns true only the first time a value is inserted.
            if (seenChem.add(chem)) Ask(PentaWorkTexts.chem(chem))
        }
    }
    Section("Как решать в этой группе", "penta-work-people", true) {
        Essence(PentaWorkTexts.talkFrame)
        // groupBy keeps the order in which authorities first appear among members.
        names.indices.groupBy { p.members[it].authority }.forEach { (authority, ids) ->
            Point(AUTHORITY_TITLES.getValue(authority), ids.joinToString { names[it] }) {
                WorkPeopleTalkContent(authority)()
            }
        }
        Body(PentaWorkTexts.talkFrame)
        Ask(PentaWorkTexts.talkFrame)
    }
    Section("Что решать вдвоём", "penta-work-people", true) {
        Essence(PentaWorkTexts.decideFrame)
        held.forEach { pl ->
            Point(DECIDE_TITLES.getValue(pl.key), decideNote(p, pl, names)) {
                WorkPeopleDecideContent(pl)()
            }
        }
        if (brokenHere.isNotEmpty()) {
            Point("Решить не с кем",
                brokenHere.joinToString { DECIDE_TITLES.getValue(it.key).lowercase() }) {
                WorkPeopleKeyContent(PentaWorkTexts.decideNobody)()
            }
        }
        Body(PentaWorkTexts.decideFrame)
        Ask(PentaWorkTexts.decideFrame)
    }
    // The section appears if any field has a single holder or a reserve. Its title depends on
    // whether single holders exist.
    if (p.single.isNotEmpty() || p.reserve.isNotEmpty()) {
        Section(if (p.single.isEmpty()) "Запас прочности" else "Где всё держится на одном", "penta-work-people", true) {
            if (p.single.isNotEmpty()) {
                PentaNote("держит один: " +
                    p.single.joinToString(" · ") { "${workPlain(it)} — ${holdersNote(p, it, names)}" })
                Body(PentaWorkTexts.single, includeTitle = true)
            }
            if (p.reserve.isNotEmpty()) {
                val gates = p.reserve.joinToString { workPlain(it) }
                // When single holders are also shown, the reserve list goes into a collapsible
                // point. Otherwise it is a note followed by the reserve body.
                if (p.single.isNotEmpty()) Point("Где есть запас", gates) { WorkPeopleKeyContent(PentaWorkTexts.reserve)() }
                else {
                    PentaNote("держат двое и больше: $gates")
                    Body(PentaWorkTexts.reserve, includeTitle = true)
                }
            }
            // The closing question follows the same choice: single holders take priority over
            // reserve.
            Ask(if (p.single.isEmpty()) PentaWorkTexts.reserve else PentaWorkTexts.single)
        }
    }
    Section("Как вести эту группу", "penta-work-people", true) {
        Body(PentaWorkTexts.leadFrame, includeTitle = true)
        p.openMajority.forEach { center ->
            Point(LEAD_WORDS.getValue(center), "касается: " + p.openAt(center).joinToString { names[it] }) {
                WorkPeopleLeadContent(center)()
            }
        }
        // Fallback point when no center is open for most members.
        if (p.openMajority.isEmpty()) Point("Общей чувствительности нет") { WorkPeopleKeyContent(PentaWorkTexts.leadNone)() }
        // Lists every generator and manifesting generator by name under the count label.
        Point(GENERATOR_WORDS.getValue(p.generators), generatorNote(p, names)) {
            WorkPeopleGeneratorsContent(p)()
        }
        p.otherTypes.forEach { type ->
            Point(TYPE_WORDS.getValue(type), p.members.indices.filter { p.members[it].type == type }
                .joinToString { names[it] }) {
                WorkPeopleTypeContent(type)()
            }
        }
        Ask(PentaWorkTexts.leadFrame)
    }
    Section("Пары в деле", "penta-work-people", true) {
        Body(PentaWorkTexts.pairsFrame, includeTitle = true)
        p.bonds.forEach { b ->
            val a = names[b.a]
            val c = names[b.b]
            Text("$a и $c", modifier = Modifier.padding(top = 4.dp), color = Palette.text,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            PentaNote(bondNote(b, names))
        }
        val side = PentaWorkTexts.pairsSide(p)
        // sideTitle may return null, in which case no point is shown. side may also be null, and
        // the question then falls back to pairsFrame.
        sideTitle(p, names)?.let { (h, b) -> Point(h, b) { WorkPeopleSideContent(side)() } }
        Ask(side ?: PentaWorkTexts.pairsFrame)
    }
    Section("Атмосфера", "penta-work-people", true) {
        Body(PentaWorkTexts.chemFrame, includeTitle = true)
        Point("Сейчас в группе", AIR_WORDS.getValue(p.air)) {
            WorkPeopleAirContent(p)()
        }
        // clique holds two member indices when a strong pair exists.
        p.clique?.let {
            Point("Сильная пара", "${names[it.first]} и ${names[it.second]}") {
                WorkPeopleKeyContent(PentaWorkTexts.clique)()
            }
        }
        Ask(PentaWorkTexts.chemFrame)
    }
}

/**
 * Builds the facts about member m in a fixed order: key role, pillar roles, fields held alone,
 * unpaired fields, no fields, nearby effect. Each part is added only when it has content.
 */
internal fun workWho(p: PentaProfile, m: Int, names: List<String>): List<String> = buildList {
    if (p.isKey(m)) add(keyNote(p, m))
    val held = p.pillars.filter { it.closed }
    // Joins the titles of closed pillars that match sel. The callers below turn an empty result
    // into null, so no empty fact is added.
    fun pl(sel: (PentaProfile.Pillar) -> Boolean) = held.filter(sel).joinToString("; ") { WORK_PILLAR_TITLES.getValue(it.key).lowercase() }
    pl { p.role(m, it) == PentaProfile.Role.CHANNEL }.ifEmpty { null }
        ?.let { add("задаёт мерку: $it") }
    pl { p.role(m, it) == PentaProfile.Role.GATE && it.state == PentaProfile.PillarState.ONE }.ifEmpty { null }
        ?.let { add("запас при том, у кого целиком: $it") }
    pl { p.role(m, it) == PentaProfile.Role.GATE && it.state == PentaProfile.PillarState.SHARED }.ifEmpty { null }
        ?.let { add("держит пополам с другим: $it") }
    val fields = p.fieldsOf(m)
    // For each broken pillar, takes the first of its gates that this member holds. These are
    // reported as "без пары" and left out of the single list above, so the same gate is not
    // reported twice.
    val singleFields = PentaWorkTexts.brokenPillars(p).mapNotNull { pl ->
        pl.channel.gates.firstOrNull { it in fields }
    }
    p.single.filter { it in fields && it !in singleFields }.ifEmpty { null }
        ?.let { add("держит один, без запаса: " + it.joinToString { workPlain(it) }) }
    if (singleFields.isNotEmpty()) add("без пары: " + singleFields.joinToString { workPlain(it) })
    if (fields.isEmpty()) add("полей дела нет: ценность этого человека — не в устройстве группы")
    nearNote(p, m, names).takeIf { it.isNotEmpty() }?.let { add(it) }
}

/**
 * getValue throws for a gate missing from PentaView.WORK_NAMES.
 */
internal fun workName(gate: Int): String = PentaView.WORK_NAMES.getValue(gate)

internal fun workPlain(gate: Int): String = WORK_PLAIN.getValue(gate)

/**
 * Lists a broken pillar's gates in WORK_WEIGHT order. A gate nobody has reads "ни у кого", with ",
 * экстренно" added when it is in URGENT. Otherwise the note names the gate's holders.
 */
private fun brokenNote(p: PentaProfile, pl: PentaProfile.Pillar, names: List<String>): String =
    pl.channel.gates.sortedBy { PentaProfile.WORK_WEIGHT.indexOf(it) }.joinToString(" · ") {
        workPlain(it) + " — " + if (it in p.gaps) {
            "ни у кого" + if (it in PentaProfile.URGENT) ", экстренно" else ""
        } else {
            holdersNote(p, it, names)
        }
    }

/**
 * For a pillar in state ONE, names who has the whole channel and who has only one half. Other
 * states list holders gate by gate.
 */
private fun holdNote(p: PentaProfile, pl: PentaProfile.Pillar, names: List<String>): String =
    when (pl.state) {
        PentaProfile.PillarState.ONE -> {
            val full = names.indices.filter { p.role(it, pl) == PentaProfile.Role.CHANNEL }
            val half = names.indices.filter { p.role(it, pl) == PentaProfile.Role.GATE }
            "целиком: " + full.joinToString { names[it] } +
                if (half.isEmpty()) "" else " · половина: " + half.joinToString { names[it] }
        }
        else -> pl.channel.gates.sortedBy { PentaProfile.WORK_WEIGHT.indexOf(it) }
            .joinToString(" · ") { "${workPlain(it)} — ${holdersNote(p, it, names)}" }
    }

/**
 * NONE gives an empty subtitle. WorkPeople only reaches this after PentaWorkTexts.role has
 * returned text.
 */
private fun roleWords(pl: PentaProfile.Pillar, r: PentaProfile.Role): String = when (r) {
    PentaProfile.Role.CHANNEL -> "целиком — задаёт меру"
    PentaProfile.Role.GATE -> if (pl.state == PentaProfile.PillarState.ONE) {
        "половина — запас рядом с тем, у кого целиком"
    } else {
        "половина — опора на двоих"
    }
    PentaProfile.Role.NONE -> ""
}

/**
 * Names only the key fields whose sole holder is m. Example: if m alone holds both, they are
 * joined with "и".
 */
private fun keyNote(p: PentaProfile, m: Int): String =
    "середина дела только у этого человека: " +
        PentaProfile.KEY_FIELDS.filter { p.holdersOf(it) == listOf(m) }.joinToString(" и ") { workPlain(it) }

/**
 * p.harmony returns "full", "loss" or a line number as a string, and only the number is parsed
 * with toInt. The line named is the harmony's other line: a value equal to h.low shows h.high, and
 * any other number shows h.low.
 */
private fun harmonyNote(p: PentaProfile, h: PentaProfile.Harmony): String =
    when (val s = p.harmony(h)) {
        "full" -> "есть обе"
        "loss" -> "нет ни одной"
        else -> "есть только " + LINE_WORDS.getValue(if (s.toInt() == h.low) h.high else h.low).lowercase()
    }

/**
 * Counts both generator kinds, matching the generator label above it.
 */
private fun generatorNote(p: PentaProfile, names: List<String>): String =
    p.members.indices.filter {
        p.members[it].type == HdType.GENERATOR || p.members[it].type == HdType.MANIFESTING_GENERATOR
    }.joinToString { names[it] }

/**
 * Hiring advice chosen by gate. Gates not listed in a branch get the general advice.
 */
private fun hireNote(gate: Int): String = when (gate) {
    1, 8 -> "можно и человеком снаружи"
    2, 14 -> "нужен равный, не помощник"
    5, 15, 29, 46 -> "важнее само поле, чем опыт"
    else -> "важнее навык, подкреплённый полем"
}

/** Состав без ведущего (если людей от четырёх) и имена остальных; иначе группа как есть. */
fun teamOf(p: PentaProfile, names: List<String>, leader: Int?): Pair<PentaProfile, List<String>> {
    // With three people a leader is never removed, so the whole group is used.
    if (leader != null && p.size >= 4) {
        val keep = p.members.indices.filter { it != leader }
        // Rebuilds the profile from the kept members so every derived value reflects the smaller
        // team, and filters names the same way. Example: five people with leader 2 keep indices 0,
        // 1, 3 and 4.
        return PentaProfile.of(keep.map { p.members[it] }) to keep.map { names[it] }
    }
    return p to names
}

/**
 * Uses the whole profile and its names, so indices here refer to the full group rather than the
 * reduced team.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LeaderPart(p: PentaProfile, names: List<String>, leader: Int?, onLeader: (Int?) -> Unit) {
    Body(PentaWorkTexts.alphaFrame, includeTitle = true)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        names.forEachIndexed { i, name ->
            NamePill(name, leader != null && i == leader) {
                // Tapping the selected pill clears the leader. Tapping any other pill selects it.
                onLeader(if (leader == null || i != leader) i else null)
            }
        }
    }
    // Without a leader, the hint names the members p.leaders says can leave without losses, or
    // explains why none can.
    if (leader == null) {
        val hint = when {
            p.size == 3 -> "отметьте, кто ведёт дело; втроём группа считается целиком"
            p.leaders.isEmpty() -> "отметьте, кто ведёт дело; без потерь не выйдет никто — у каждого своё поле"
            else -> "отметьте, кто ведёт дело; без потерь может выйти: " + p.leaders.joinToString { names[it] }
        }
        PentaNote(hint)
        Body(PentaWorkTexts.alphaSize(p), includeTitle = true)
    } else {
        PentaNote(leaderNote(p, leader, names))
        Point("Как вести") {
            Body(PentaWorkTexts.alphaType(p.members[leader].type), includeTitle = true)
        }
        Point(INSIDE_TITLES.getValue(p.inside(leader))) {
            Body(PentaWorkTexts.alphaInside(p, leader), includeTitle = true)
        }
        if (p.wave(leader)) Point("Своя волна") { WorkPeopleKeyContent(PentaWorkTexts.alphaWave)() }
        // For three people the size text is shown here too, since teamOf keeps the group whole.
        if (p.size == 3) Body(PentaWorkTexts.alphaSize(p), includeTitle = true)
    }
    Ask(PentaWorkTexts.alphaFrame)
}

@Composable
private fun NamePill(text: String, selected: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) uses a 50% corner size, which gives a pill. Clipping before clickable
    // keeps the touch ripple inside that shape.
    val shape = RoundedCornerShape(50)
    Text(
        text,
        modifier = Modifier
            .border(1.dp, if (selected) Palette.text else Palette.outline, shape)
            .clip(shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) Palette.text else Palette.textMuted,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/**
 * Joins the name and type, the pillars the leader holds whole, and an exit note. listOfNotNull
 * drops the pillar part when there are none and the exit part when there are three people.
 */
private fun leaderNote(p: PentaProfile, m: Int, names: List<String>): String = listOfNotNull(
    "${names[m]} — ${ALPHA_TYPE_WORDS.getValue(pentaType(p.members[m].type))}",
    p.pillars.filter { p.role(m, it) == PentaProfile.Role.CHANNEL }.ifEmpty { null }
        ?.joinToString(prefix = "держит целиком: ") { WORK_PILLAR_TITLES.getValue(it.key).lowercase() },
    if (p.size == 3) {
        null
    } else if (m in p.leaders) {
        "выходит без потерь"
    } else {
        "без этого человека опустеет: " +
            p.without(m, PentaProfile.WORK_WEIGHT).orEmpty().joinToString { workPlain(it) }
    },
).joinToString(" · ")

/**
 * Each empty list becomes null and is dropped, so only the parts that change appear after the size
 * phrase.
 */
private fun whatIfNote(w: PentaProfile.WhatIf, names: List<String>): String = listOfNotNull(
    WHATIF_SIZE.getValue(w.size),
    w.closes.ifEmpty { null }?.joinToString(prefix = "закроет: ") { workPlain(it) },
    w.backup.ifEmpty { null }?.joinToString(prefix = "появится запас: ") { workPlain(it) },
    w.easier.ifEmpty { null }?.joinToString(prefix = "рядом станет легче: ") { names[it] },
    w.harder.ifEmpty { null }?.joinToString(prefix = "рядом станет тяжелее: ") { names[it] },
).joinToString(" · ")

/**
 * Label for ch followed by every member whose waOf contains it.
 */
private fun waHolders(p: PentaProfile, ch: String, names: List<String>): String =
    WA_NAMES.getValue(ch).lowercase() + " — " +
        p.members.indices.filter { ch in p.waOf(it) }.joinToString { names[it] }

/**
 * Up to two items are joined with "и". More items use commas with "и" before the last, for example
 * "A, B и C".
 */
private fun andList(xs: List<String>): String =
    if (xs.size <= 2) xs.joinToString(" и ") else xs.dropLast(1).joinToString() + " и " + xs.last()

/**
 * The verb takes singular or plural form from the number of deciders. A second voice, those
 * holding one half, is added only for pillars in state ONE.
 */
private fun decideNote(p: PentaProfile, pl: PentaProfile.Pillar, names: List<String>): String {
    val who = p.deciders(pl)
    val head = (if (who.size == 1) "решает " else "решают ") + andList(who.map { names[it] })
    val second = if (pl.state == PentaProfile.PillarState.ONE) {
        names.indices.filter { p.role(it, pl) == PentaProfile.Role.GATE }
    } else {
        emptyList()
    }
    return if (second.isNotEmpty()) "$head · второй голос: " + second.joinToString { names[it] } else head
}
