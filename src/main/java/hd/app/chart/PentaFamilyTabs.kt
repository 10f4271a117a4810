/*
 * Renders the two family tabs as Compose sections and builds the short notes those sections show.
 * FamilyStory and FamilyMembers each take a PentaProfile and a list of display names. A name's
 * position in that list is the same index passed to profile calls such as role, places, fieldsOf,
 * wave and without. Field numbers, pillar keys and enum values become words through the maps at
 * the top, always read with getValue, so a value missing from a map throws instead of showing a
 * blank. The helper functions at the bottom build the notes placed next to each Point title.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.PentaFamilyTexts
import hd.app.data.PentaProfile
import hd.app.data.pentaType
import hd.app.theme.Palette
import hd.engine.Chart

/** Two family tabs: «Ваша семья» — the structural portrait — and «Каждый из вас» — the people. */
const val FAMILY_STORY_TAB = "Ваша семья"
const val FAMILY_MEMBERS_TAB = "Каждый из вас"

/**
 * Every field number looked up here with getValue must be one of these twelve keys, or the lookup
 * throws NoSuchElementException.
 */
internal val FIELD_PLAIN = mapOf(
    15 to "притяжение",
    5 to "уклад",
    46 to "лад",
    29 to "общие дела",
    14 to "ресурсы",
    2 to "направление",
    1 to "своё лицо",
    8 to "выход к людям",
    7 to "будущее",
    31 to "правила",
    13 to "память",
    33 to "связь с родом",
)

/**
 * Each key is a Pillar.key written as two field numbers, lower first; for example "2-14" joins
 * fields 2 and 14. The six keys use each of the twelve FIELD_PLAIN numbers exactly once.
 */
private val PILLAR_TITLES = mapOf(
    "5-15" to "Притяжение и уклад",
    "2-14" to "Ресурсы и направление",
    "29-46" to "Лад и общие дела",
    "7-31" to "Будущее и правила",
    "1-8" to "Своё лицо и выход к людям",
    "13-33" to "Память и связь с родом",
)

internal val STATE_WORDS = mapOf(
    PentaProfile.PillarState.ONE to "целиком у одного",
    PentaProfile.PillarState.SHARED to "собрана из половин разных людей",
    PentaProfile.PillarState.UPPER to "только верхнее поле",
    PentaProfile.PillarState.LOWER to "только нижнее поле",
    PentaProfile.PillarState.EMPTY to "пусто",
)

internal val VORTEX_WORDS = mapOf(
    "both" to "есть и то, и другое",
    "power" to "ресурсы есть, направления нет",
    "vision" to "направление есть, ресурсов нет",
    "none" to "нет ни того, ни другого",
)

/**
 * The caller caps the generation count with minOf(…, 3), so four or more generations share the
 * key-3 title; a count below 1 has no entry and would throw.
 */
private val GENS_TITLES = mapOf(
    1 to "Одно поколение",
    2 to "Старшие и младшие",
    3 to "Три поколения",
)

internal val GENS_WORDS = mapOf(
    1 to "одно",
    2 to "два",
    3 to "три и больше",
)

/**
 * Every Place that p.places(i) returns in FamilyMembers needs an entry here, since it is read with
 * getValue.
 */
private val PLACE_TITLES = mapOf(
    PentaProfile.Place.BACKBONE to "На этом человеке держится дом",
    PentaProfile.Place.OUTSIDE to "Рядом с семьёй, а не в ней",
    PentaProfile.Place.ELDEST to "Старший",
    PentaProfile.Place.YOUNGEST to "Младший из пятерых",
)

/**
 * Keyed by the string pentaType returns, not by an enum, so the spelling must match exactly.
 */
private val TYPE_TITLES = mapOf(
    "generator" to "Генератор",
    "manifestor" to "Манифестор",
    "projector" to "Проектор",
    "reflector" to "Рефлектор",
)

/**
 * Supplies the first half of each member's "Каково здесь" note; FamilyMembers joins it with
 * nearNote.
 */
private val CHEM_WORDS = mapOf(
    PentaProfile.Chem.LOWERED to "дома тяжелее, чем вне дома",
    PentaProfile.Chem.LIFTED to "дома раскрывается",
    PentaProfile.Chem.RECEIVER to "семья многое в этом человеке меняет",
    PentaProfile.Chem.GIVER to "многое меняет в других",
    PentaProfile.Chem.EVEN to "ровно",
)

/**
 * Keyed by the string in p.emotions; FamilyMembers looks it up with getValue.
 */
private val EMOTION_TITLES = mapOf(
    "none" to "Своей волны нет ни у кого",
    "one" to "Волна у одного",
    "some" to "Волна у нескольких",
    "all" to "Волна у всех",
)

/** Tab 1 — the whole family: who it is, its size and rhythm, what stands and what stands alone,
 *  the axis of its life, what changes when it does, and how it is built. */
@Composable
fun FamilyStory(p: PentaProfile, names: List<String>, others: List<Pair<String, Chart>> = emptyList()) {
    // When the profile has a main gap, the lead uses that gap's text. When main is null, it uses
    // the functional text, which is also the body of section 3 when p.functional is true.
    val core = p.main?.let(PentaFamilyTexts::gap) ?: PentaFamilyTexts.functional

    // Lead: size, the main gap (or the note that everything is in place), and the axis.
    Lead(
        PentaFamilyTexts.size(p),
        core,
        PentaFamilyTexts.vortex(p),
    )

    // 1. Кто есть кто
    Section("Кто есть кто", key = "penta-family", flat = true) {
        Essence(PentaFamilyTexts.who)
        // Each body function is called and its result is invoked at once with the trailing (), and
        // that becomes the Point's content.
        names.forEachIndexed { i, name ->
            Point(name, ageNote(p, i)) { FamilyStoryWhoBody(p, i, names)() }
        }
        Body(PentaFamilyTexts.who)
        Ask(PentaFamilyTexts.who)
    }

    // 2. Какая вы семья
    Section("Какая вы семья", key = "penta-family", flat = true) {
        Body(PentaFamilyTexts.size(p))
        // Example: genCount 4 gives minOf(4, 3) = 3, which selects the three-generation title.
        Point(
            GENS_TITLES.getValue(minOf(p.genCount, 3)),
        ) { FamilyStoryGensBody(p)() }
        // When rhyme returns null, the openness point is left out entirely.
        PentaFamilyTexts.rhyme(p)?.let { r ->
            Point("Насколько вы открыты людям") { FamilyStoryKeyBody(r)() }
        }
        Ask(PentaFamilyTexts.size(p))
    }

    // 3. Где пусто — или всё на месте
    if (p.functional) {
        Section("Всё на месте — и где тонко", key = "penta-family", flat = true) {
            Body(PentaFamilyTexts.functional)
            Ask(PentaFamilyTexts.functional)
        }
    } else {
        Section("Где у вас пусто", key = "penta-family", flat = true) {
            Essence(PentaFamilyTexts.gapsFrame)
            // The index i is passed with each pillar, so FamilyStoryPillarBody knows the pillar's
            // position in the broken list.
            PentaFamilyTexts.brokenPillars(p).forEachIndexed { i, pl ->
                Point(PILLAR_TITLES.getValue(pl.key), brokenNote(p, pl, names)) { FamilyStoryPillarBody(pl, i, p)() }
            }
            Body(PentaFamilyTexts.gapsFrame)
            Ask(PentaFamilyTexts.gapsFrame)
        }
        Section("Что не решать всем составом", key = "penta-family", flat = true) {
            Essence(PentaFamilyTexts.aloneFrame)
            // Each gap field becomes its own point, titled with its plain word and a capitalised
            // first letter.
            p.gaps.forEach { g ->
                Point(FIELD_PLAIN.getValue(g).replaceFirstChar { it.titlecase() }) { FamilyStoryAloneBody(g)() }
            }
            Body(PentaFamilyTexts.aloneFrame)
            Ask(PentaFamilyTexts.aloneFrame)
        }
    }

    // 4. Что держится
    val held = p.pillars.filter { it.closed }
    // When no pillar is closed, the whole section is skipped.
    if (held.isNotEmpty()) {
        Section("На чём держится ваш дом", key = "penta-family", flat = true) {
            Essence(PentaFamilyTexts.pillarsFrame)
            held.forEach { pl ->
                Point(PILLAR_TITLES.getValue(pl.key), holdNote(p, pl, names)) { FamilyStoryPillarKeyBody(pl)() }
            }
            Body(PentaFamilyTexts.pillarsFrame)
            Ask(PentaFamilyTexts.pillarsFrame)
        }
    }

    // 6. Куда ведёт
    Section("Куда ведёт ваша семья", key = "penta-family", flat = true) {
        Body(PentaFamilyTexts.vortex(p))
        Point("Будущее, сегодня и память", tridentNote(p)) { FamilyStoryTridentBody(p) }
        Ask(PentaFamilyTexts.vortex(p))
    }

    // 7. Перемены
    Section("Если состав меняется", key = "penta-family", flat = true) {
        Body(PentaFamilyTexts.changeFrame, includeTitle = true)
        Body(PentaFamilyTexts.change(p), includeTitle = true)
        // Leave-one-out notes appear only for families larger than three. A null from without is
        // treated like an empty list and gives the no-new-gap wording. Example: if without(2)
        // returned [14, 2], the note reads "Без: <name> — опустеет: ресурсы, направление".
        if (p.size > 3) names.forEachIndexed { i, n ->
            val rest = p.without(i) ?: emptyList()
            val after = if (rest.isEmpty()) "новой пустоты не будет"
                        else "опустеет: " + rest.joinToString { FIELD_PLAIN.getValue(it) }
            PentaNote("Без: $n — $after")
        }
        // members who are still growing up
        val kids = names.indices.filter { p.child(it) }
        if (kids.isNotEmpty()) Point("Когда младшие вырастут") { FamilyStoryKidsList(kids, names, p) }
        // The outside-help note lists exactly the gap fields, so it is shown only when the family
        // is not functional.
        if (!p.functional) {
            Point("Кто со стороны закрывает пустое",
                  "нужно: " + p.gaps.joinToString { FIELD_PLAIN.getValue(it) }) {
                FamilyStoryGuestNote(p, others)
            }
        }
        Ask(PentaFamilyTexts.change(p))
    }

    // 8. Как это устроено
    Section("Как это устроено", key = "penta-family", flat = true) {
        Body(PentaFamilyTexts.intro, includeTitle = true)
        Text("Ваш расклад", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
             modifier = Modifier.padding(top = 6.dp))
        Facts { FamilyStoryFacts(p) }
    }
}

/** Tab 2 — each person, how to talk with whom, the pairs inside the family, feelings and the
 *  atmosphere at home. `onPair` is called with the indices of the two members of a tapped pair. */
@Composable
fun FamilyMembers(p: PentaProfile, names: List<String>, onPair: (Int, Int) -> Unit) {
    Body(PentaFamilyTexts.rolesFrame, includeTitle = true)
    // Each chem text is asked only once across all member sections.
    val chemAsked = mutableSetOf<PentaProfile.Chem>()
    // Computed once and used by every member section, both for the role points and for the list of
    // closed pillars the member takes no part in.
    val closed = p.pillars.filter { it.closed }
    names.forEachIndexed { i, name ->
        // One section per member.
        Section(name, key = "penta-members", flat = true) {
            // Age and the family fields this member brings.
            PentaNote(listOfNotNull(ageNote(p, i).ifEmpty { null },
                p.fieldsOf(i).let { f -> if (f.isEmpty()) "полей семьи у этого человека нет"
                    else "приносит: " + f.joinToString { FIELD_PLAIN.getValue(it) } }).joinToString(" · "))
            // Places in the family.
            p.places(i).forEach { pl -> Point(PLACE_TITLES.getValue(pl)) { FamilyMembersPlaceBody(p, i, pl)() } }
            // Roles in the closed pillars.
            closed.forEach { pl ->
                PentaFamilyTexts.role(p, i, pl)?.let { r ->
                    Point(PILLAR_TITLES.getValue(pl.key), roleWords(p, i, pl)) { FamilyMembersKeyBody(r)() }
                }
            }
            // Own fields whose pair is missing in the family.
            p.fieldsOf(i).let { my ->
                PentaFamilyTexts.brokenPillars(p).filter { pl -> pl.channel.gates.any { it in my } }
                    .takeIf { it.isNotEmpty() }?.let { bs ->
                        val mine = bs.joinToString { pl -> FIELD_PLAIN.getValue(pl.channel.gates.first { it in my }) }
                        // Each broken pillar that contains one of this member's fields adds that
                        // field's plain word. Example: a member with field 2, in a family where
                        // pillar 2-14 is broken, shows "направление".
                        PentaNote("Без пары в семье: $mine — об этом в «Где у вас пусто».")
                    }
            }
            // Closed pillars this member takes no part in.
            val absent = closed.filter { p.role(i, it) == PentaProfile.Role.NONE }
            // Closed pillars where role returns NONE are listed as lowercased titles, joined by
            // commas.
            if (absent.isNotEmpty()) PentaNote("Здесь не участвует: " + absent.joinToString {
                PILLAR_TITLES.getValue(it.key).lowercase() } + " — и упрекать за это не за что.")
            // How this member feels at home.
            val c = p.chem(i)
            // An empty nearNote is filtered out, so the note is then just the chem words with no
            // trailing separator.
            Point("Каково здесь",
                listOf(CHEM_WORDS.getValue(c), nearNote(p, i, names)).filter { it.isNotEmpty() }.joinToString(" · ")) {
                FamilyMembersChemBody(c)()
            }
            // add returns true only the first time a Chem value goes into the set, which gates the
            // Ask.
            if (chemAsked.add(c)) Ask(PentaFamilyTexts.chem(c))
        }
    }

    // 5. Как разговаривать
    Section("Как с кем договариваться", key = "penta-members", flat = true) {
        Essence(PentaFamilyTexts.talkFrame)
        // groupBy keeps the order in which each authority first appears, so groups follow member
        // order; each point names every member with that authority.
        names.indices.groupBy { p.members[it].authority }.forEach { (a, ix) ->
            Point(AUTHORITY_TITLES.getValue(a), ix.joinToString { names[it] }) { FamilyMembersTalkBody(a)() }
        }
        // Members are grouped by their talk text, and the title is taken from the type of the
        // group's first member. This assumes members with the same text share a type title.
        names.indices.groupBy { PentaFamilyTexts.talk(p, it) }.forEach { (k, ix) ->
            Point(TYPE_TITLES.getValue(pentaType(p.members[ix.first()].type)),
                  ix.joinToString { names[it] }) { FamilySectionKeyBody(k)() }
        }
        Body(PentaFamilyTexts.talkFrame)
        Ask(PentaFamilyTexts.talkFrame)
    }

    // 6. Пары внутри.
    Section("Пары внутри семьи", key = "penta-members", flat = true) {
        Body(PentaFamilyTexts.pairsFrame, includeTitle = true)
        // Each bond row is clickable without a ripple and passes the bond's two member indices to
        // onPair; b.a and b.b also index names directly.
        p.bonds.forEach { b ->
            Row(
                modifier = Modifier.fillMaxWidth().noRipple { onPair(b.a, b.b) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("${names[b.a]} и ${names[b.b]}", color = Palette.text, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold)
                    PentaNote(bondNote(b, names))
                }
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = Palette.textMuted)
            }
        }
        val side = PentaFamilyTexts.pairsSide(p)
        // The point appears only when sideTitle returns a pair, while Ask below falls back to
        // pairsFrame when side is null; the two checks are independent.
        sideTitle(p, names)?.let { (title, note) ->
            Point(title, note) { FamilyMembersSideBody(side)() }
        }
        Ask(side ?: PentaFamilyTexts.pairsFrame)
    }

    // 7. Эмоции.
    val waved = names.filterIndexed { i, _ -> p.wave(i) }
    val calm = names.filterIndexed { i, _ -> !p.wave(i) }
    Section("Чувства в доме", key = "penta-members", flat = true) {
        Body(PentaFamilyTexts.emotionsFrame, includeTitle = true)
        Point(EMOTION_TITLES.getValue(p.emotions), listOfNotNull(
            waved.takeIf { it.isNotEmpty() }?.let { "волна: " + it.joinToString() },
            calm.takeIf { it.isNotEmpty() && waved.isNotEmpty() }?.let { "без своей волны: " + it.joinToString() },
        ).joinToString(" · ")) { FamilyMembersEmotionsBody(p)() }
        Ask(PentaFamilyTexts.emotions(p))
    }

    // 8. Атмосфера семьи
    Section("Атмосфера семьи", key = "penta-members", flat = true) {
        Body(PentaFamilyTexts.chemFrame, includeTitle = true)
        Point("Сейчас в доме", AIR_WORDS.getValue(p.air)) { FamilyMembersAirBody(p)() }
        Ask(PentaFamilyTexts.chemFrame)
    }
}

// Short story lines for one member's card.
internal fun familyWho(p: PentaProfile, i: Int, names: List<String>) =
    buildList {
        // Phrases are added in a fixed order: backbone place, channel roles, gate roles in
        // single-held pillars, gate roles in shared pillars, fields without a pair, having no
        // fields, own wave, then the near note. An empty joined string becomes null, so no phrase
        // is added for it.
        if (PentaProfile.Place.BACKBONE in p.places(i))
            add("на этом человеке держится почти всё устройство дома")
        val closed = p.pillars.filter { it.closed }
        closed.familyWhoList { p.role(i, it) == PentaProfile.Role.CHANNEL }.ifEmpty { null }?.let { add("задаёт меру: $it") }
        // For a GATE role, pillar state selects the phrase: ONE gives the adjusting wording and
        // SHARED the half-holding wording. Other states add nothing.
        closed.familyWhoList { p.role(i, it) == PentaProfile.Role.GATE && it.state == PentaProfile.PillarState.ONE
        }.ifEmpty { null }?.let { add("подстраивается под чужую меру: $it") }
        closed.familyWhoList { p.role(i, it) == PentaProfile.Role.GATE && it.state == PentaProfile.PillarState.SHARED
        }.ifEmpty { null }?.let { add("держит пополам с другим: $it") }
        val mine = p.fieldsOf(i)
        // For each broken pillar, this takes the first of its fields that the member holds;
        // mapNotNull drops pillars where the member holds neither.
        val missing = PentaFamilyTexts.brokenPillars(p).mapNotNull { pl ->
            pl.channel.gates.firstOrNull { it in mine } }
        if (missing.isNotEmpty()) add("без пары: ${missing.joinToString { FIELD_PLAIN.getValue(it) }}")
        if (mine.isEmpty()) add("полей семьи нет: жизнь идёт рядом с её устройством")
        // own emotional wave
        if (p.wave(i)) add(if (p.emotions == "one") "единственная своя волна в доме" else "своя волна")
        nearNote(p, i, names).ifEmpty { null }?.let { add(it) }
    }

/**
 * Filters by pred and joins the lowercased pillar titles with "; ". It returns an empty string
 * when nothing matches, and familyWho turns that into null.
 */
private fun List<PentaProfile.Pillar>.familyWhoList(pred: (PentaProfile.Pillar) -> Boolean): String =
    this.filter { pred(it) }.joinToString("; ") { PILLAR_TITLES.getValue(it.key).lowercase() }

// What the family loses when this member leaves.
internal fun growNote(p: PentaProfile, i: Int): String =
    if (p.size == 3) "дом снова станет парой"
    else (p.without(i) ?: emptyList()).let { rest ->
        if (rest.isEmpty()) "новой пустоты не будет" else "опустеет: " + rest.joinToString { FIELD_PLAIN.getValue(it) }
    }

/** For a broken pillar: who holds each of its fields, or that nobody does. */
private fun brokenNote(p: PentaProfile, pl: PentaProfile.Pillar, names: List<String>): String =
    if (pl.state == PentaProfile.PillarState.EMPTY) "ни того, ни другого нет ни у кого"
    else pl.channel.gates.joinToString(" · ") { f ->
        if (f in p.gaps) "${FIELD_PLAIN.getValue(f)} — ни у кого"
        else "${FIELD_PLAIN.getValue(f)} — ${holdersNote(p, f, names)}" }

// Who holds a closed pillar: one person whole, or several together.
private fun holdNote(p: PentaProfile, pl: PentaProfile.Pillar, names: List<String>): String =
    if (pl.state == PentaProfile.PillarState.ONE) {
        // When one person holds the pillar whole, CHANNEL members are named as holding it whole
        // and GATE members as holding a half. The half part is omitted when no member has a GATE
        // role. For other states, the holders of each field are joined with "и".
        val ch = names.indices.filter { p.role(it, pl) == PentaProfile.Role.CHANNEL }
        val gt = names.indices.filter { p.role(it, pl) == PentaProfile.Role.GATE }
        "целиком: ${ch.joinToString { names[it] }}" + if (gt.isEmpty()) "" else " · половина: ${gt.joinToString { names[it] }}"
    } else "собирают вместе: " + pl.channel.gates.joinToString(" и ") { holdersNote(p, it, names) }

/** Short words for a member's role in a pillar. */
private fun roleWords(p: PentaProfile, i: Int, pl: PentaProfile.Pillar) = when (p.role(i, pl)) {
    // CHANNEL wording depends on p.young. GATE wording checks pillar state first, then whether the
    // role text's facets begin with "by=young". NONE yields an empty note.
    PentaProfile.Role.CHANNEL     -> if (p.young(i)) "целиком — меру задаёт младший" else "целиком — задаёт меру"
    // A role text whose facets start with "by=young" means the whole pillar is held by a younger member.
    PentaProfile.Role.GATE        -> if (pl.state != PentaProfile.PillarState.ONE) "половина — собирает вместе с другим"
                                     else if (PentaFamilyTexts.role(p, i, pl)?.facets?.startsWith("by=young") == true) "половина — рядом с младшим, у которого целиком"
                                     else "половина — рядом с тем, у кого целиком"
    PentaProfile.Role.NONE        -> ""
}
