/*
 * Builds a profile of a group of birth charts: the charts are sorted by birthJd, and each member's
 * position in that order is the member number used by every method. The combined definitions
 * become a Penta, and most results come from the private holders lookup, which gives the set of
 * members holding a gate. On top of that lookup the class works out channel states, unheld gates
 * and single holders, how members raise or lower one another, pair bonds, ages and generations,
 * and what-if checks for an added candidate. Every property is computed once, at construction,
 * from the sorted list and the fixed today date, so of is the intended entry point.
 */
package hd.app.data

import hd.engine.Center
import hd.engine.Chart
import hd.engine.Composite
import hd.engine.ConnectionKind
import hd.engine.Definition
import hd.engine.FixingKind
import hd.engine.HdType
import hd.engine.PENTA_CHANNELS
import hd.engine.PENTA_GATES
import hd.engine.Penta
import hd.engine.PentaChannel
import hd.engine.Who
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneOffset

/** Профиль пентады — группы участников. */
class PentaProfile private constructor(
    /** Участники в отсортированном порядке; индекс в списке — номер участника. */
    val members: List<Chart>,
    private val today: LocalDate,
) {
    val size: Int get() = members.size
    /**
     * Holder member values from penta are compared directly with indices into members, so this
     * list must keep the order given to the constructor.
     */
    val penta: Penta = Penta(members.map { it.definition })
    val functional: Boolean get() = penta.isFunctional
    /**
     * Counts the centers defined by the whole group; for example 5 defined centers gives the
     * string "5-4".
     */
    val rhyme: String = run {
        val d = penta.definition.definedCenters.size
        "$d-${9 - d}"
    }

    // ---- каналы ----
    data class Pillar(val channel: PentaChannel, val state: PillarState) {
        val key get() = channel.key
        val closed get() = state == PillarState.ONE || state == PillarState.SHARED
    }

    /**
     * Follows ORDER, not PENTA_CHANNELS order; first throws if a key in ORDER has no matching
     * channel.
     */
    val pillars: List<Pillar> =
        ORDER.map { k -> PENTA_CHANNELS.first { it.key == k } }.map { ch ->
            val up = holders(ch.upper); val lo = holders(ch.lower)
            // The branches are checked in order. For example, upper held by {0} and lower by {0,2}
            // intersect, so the state is ONE; upper {1} and lower {2} give SHARED.
            Pillar(ch, when {
                up.isEmpty() && lo.isEmpty() -> PillarState.EMPTY
                lo.isEmpty() -> PillarState.UPPER
                up.isEmpty() -> PillarState.LOWER
                (up intersect lo).isNotEmpty() -> PillarState.ONE
                else -> PillarState.SHARED
            })
        }

    // ---- блок разрыва ----
    val gaps: List<Int> = FAMILY_WEIGHT.filter { holders(it).isEmpty() }
    /**
     * Gaps follow FAMILY_WEIGHT order, so this is the highest-ranked unheld gate, or null when
     * every gate there is held.
     */
    val main: Int? get() = gaps.firstOrNull()
    /**
     * Uses only whether gates 14 and 2 have any holder; holding both takes priority over either
     * one alone.
     */
    val vortex: String = run {
        val g14 = held(14); val g2 = held(2)
        when { g14 && g2 -> "both"; g14 -> "power"; g2 -> "vision"; else -> "none" }
    }
    /**
     * Letters are joined in this list's fixed order, so closed 7-31 and 13-33 give "fp"; no closed
     * channel gives "none".
     */
    val trident: String = listOf("7-31" to "f", "1-8" to "n", "13-33" to "p")
        .filter { (k, _) -> pillar(k).closed }.joinToString("") { it.second }.ifEmpty { "none" }

    /**
     * Throws NoSuchElementException for a key that is not in ORDER.
     */
    fun pillar(key: String): Pillar = pillars.first { it.key == key }

    /**
     * Needs at least two fixings of a kind, and that kind must reach 1.5 times the other. For
     * example, e=3 and d=2 give 6 >= 6, so the result is "up".
     */
    val air: String = run {
        val e = penta.gainedFixings.count { it.kind == FixingKind.EXALTATION }
        val d = penta.gainedFixings.count { it.kind == FixingKind.DETRIMENT }
        when { e >= 2 && e * 2 >= d * 3 -> "up"; d >= 2 && d * 2 >= e * 3 -> "down"; else -> "even" }
    }
    /**
     * n == size is tested before n == 1, so a one-member group with a defined solar plexus gives
     * "all", not "one".
     */
    val emotions: String = run {
        val n = members.count { it.definition.isDefined(Center.SOLAR_PLEXUS) }
        when { n == 0 -> "none"; n == size -> "all"; n == 1 -> "one"; else -> "some" }
    }

    /** Рифма каждой пары участников. */
    val pairs: List<Triple<Int, Int, String>> = buildList {
        // Visits each unordered pair once with i < j, so three members give three entries: (0,1),
        // (0,2) and (1,2).
        for (i in 0 until size) for (j in i + 1 until size) {
            // Builds a fresh Definition from the two members' joined activations, so centers
            // defined only by the pair together are counted too.
            val d = Definition(members[i].activations + members[j].activations).definedCenters.size
            add(Triple(i, j, "$d-${9 - d}"))
        }
    }

    /**
     * Same rule as gaps, but ranked by WORK_WEIGHT, so workMain can differ from main.
     */
    val workGaps: List<Int> = WORK_WEIGHT.filter { holders(it).isEmpty() }
    val workMain: Int? get() = workGaps.firstOrNull()
    /** Поля, которые держит один участник — без запасного. */
    val single: List<Int> = WORK_WEIGHT.filter { holders(it).size == 1 }
    /**
     * Gates with two or more holders; together with single and workGaps this splits WORK_WEIGHT by
     * holder count.
     */
    val reserve: List<Int> = WORK_WEIGHT.filter { holders(it).size >= 2 }
    /** Все линии участников во всех позициях пентады. */
    val lines: Set<Int> = penta.slots.flatMap { s -> s.holders.flatMap { it.lines } }.toSet()
    /** Центры, открытые не меньше чем у половины участников. */
    val openMajority: List<Center> = LEAD_CENTERS.filter { c -> members.count { !it.definition.isDefined(c) } * 2 >= size }

    // ---- гармонии: пары линий ----
    enum class Harmony(val key: String, val low: Int, val high: Int) {
        DETAIL("1-4", 1, 4), TALENT("2-5", 2, 5), RESOLVE("3-6", 3, 6);
    }

    /**
     * Returns the missing line when only one side is present. For example, lines {1,2} give "4"
     * for DETAIL and "5" for TALENT.
     */
    fun harmony(h: Harmony): String = when {
        h.low in lines && h.high in lines -> "full"
        h.low in lines -> h.high.toString()
        h.high in lines -> h.low.toString()
        else -> "loss"
    }

    // ---- типы и открытые центры ----
    fun openAt(c: Center): List<Int> = members.indices.filter { !members[it].definition.isDefined(c) }

    /**
     * Counts both generator types and caps the total at 2, so three generators still give 2.
     */
    val generators: Int = members.count { it.type == HdType.GENERATOR || it.type == HdType.MANIFESTING_GENERATOR }
        .coerceAtMost(2)
    /**
     * Keeps this list's order no matter how many members of each type there are.
     */
    val otherTypes: List<HdType> = listOf(HdType.PROJECTOR, HdType.MANIFESTOR, HdType.REFLECTOR)
        .filter { t -> members.any { it.type == t } }

    /** Сколько экзальтаций участник a даёт участнику b. */
    fun lifts(a: Int, b: Int): Int = penta.gainedFixings.count {
        // A fixing with several givers in from counts for each of them, so lifts summed over
        // givers can exceed the fixings received.
        it.to == b && a in it.from && it.kind == FixingKind.EXALTATION
    }
    /**
     * Mirror of lifts, for detriments.
     */
    fun drops(a: Int, b: Int): Int = penta.gainedFixings.count {
        it.to == b && a in it.from && it.kind == FixingKind.DETRIMENT
    }
    /** Пара, взаимно поднимающая друг друга не меньше CLIQUE_MIN раз и без понижений. */
    val clique: Pair<Int, Int>? = members.indices
        .flatMap { i -> (i + 1 until size).map { i to it } }
        .filter { (a, b) -> minOf(lifts(a, b), lifts(b, a)) >= CLIQUE_MIN && drops(a, b) + drops(b, a) == 0 }
        .maxByOrNull { (a, b) -> lifts(a, b) + lifts(b, a) }

    /**
     * Converts a Julian day to epoch milliseconds by taking the offset from UNIX_JD and
     * multiplying by 86400000 ms per day; for example, 2440588.5 maps to 1970-01-02 UTC. A missing
     * birth date or one after today gives age 0.
     */
    val ages: List<Int> = members.map { c ->
        val born = c.birthJd?.let { Instant.ofEpochMilli(((it - UNIX_JD) * 86400000).toLong()).atZone(ZoneOffset.UTC).toLocalDate() }
        if (born == null || born.isAfter(today)) 0 else Period.between(born, today).years
    }

    /** Возраст → поколения: разрыв ≥18 лет начинает новое. */
    val generations: List<Int> = buildList {
        // Seed value that lets last() work on the first pass; drop(1) removes it afterwards.
        add(0)
        // Members are sorted by birthJd, so ages usually fall along the list. For example, ages
        // [50, 30, 10] give generations [0, 1, 2], while [40, 30, 25] stays all 0.
        for (i in ages.indices) {
            val g = last()
            add(if (i > 0 && ages[i - 1] - ages[i] >= GENERATION_GAP) g + 1 else g)
        }
    }.drop(1)
    /**
     * One more than the highest generation number; an empty group gives 1.
     */
    val genCount: Int = (generations.maxOrNull() ?: 0) + 1
    /** Участник из младшего поколения, если поколений больше одного. */
    fun young(m: Int): Boolean = genCount >= 2 && generations[m] == genCount - 1

    /** Младший и несовершеннолетний. */
    fun child(m: Int): Boolean = young(m) && ages[m] < ADULT

    /** Участник с определённым солнечным сплетением. */
    fun wave(m: Int): Boolean = members[m].definition.isDefined(Center.SOLAR_PLEXUS)

    // ---- связи пар ----
    data class Bond(
        val a: Int,
        val b: Int,
        val pull: Int,
        val yieldA: Int,
        val yieldB: Int,
        val leadA: Int,
        val leadB: Int,
        val same: Int,
    )

    /** Связи каждой пары: электромагнитные, компромиссы, доминирование, компаньонство. */
    val bonds: List<Bond> = members.indices.flatMap { i ->
        (i + 1 until size).map { j ->
            val byKind = Composite(members[i].definition, members[j].definition).byKind
            // A missing kind becomes an empty list, so a pair with no connections still gets a
            // Bond of zeros.
            val dom = byKind[ConnectionKind.DOMINANCE] ?: emptyList()
            val comp = byKind[ConnectionKind.COMPROMISE] ?: emptyList()
            fun n(kind: ConnectionKind) = byKind[kind].orEmpty().size
            // yieldA counts compromises owned by SECOND and yieldB those owned by FIRST, while
            // leadA and leadB follow dominance owners directly.
            Bond(
                i, j, n(ConnectionKind.ELECTROMAGNETIC),
                comp.count { it.owner == Who.SECOND }, comp.count { it.owner == Who.FIRST },
                dom.count { it.owner == Who.FIRST }, dom.count { it.owner == Who.SECOND },
                n(ConnectionKind.COMPANIONSHIP),
            )
        }
    }

    /** В тройке: участник вне самой сильной пары, если она одна. */
    val third: Int? = if (size == 3) {
        // With three members there are exactly three bonds, so s[1] and s[2] always exist.
        val s = bonds.sortedByDescending { it.pull }
        // Pulls 4, 2, 2 give the member outside the top pair; a tie for the top returns null.
        if (s[0].pull > s[1].pull) (0..2).first { it != s[0].a && it != s[0].b } else null
    } else null

    /** В тройке: общий участник двух равных сильнейших пар. */
    val center: Int? = if (size == 3) {
        val s = bonds.sortedByDescending { it.pull }
        // Requires a tie at the top and a strictly weaker third pair; for example, pulls 3, 3, 1
        // qualify.
        if (s[0].pull == s[1].pull && s[1].pull > s[2].pull) {
            // Two different pairs among three members always share exactly one member, so first
            // finds it.
            listOf(s[0].a, s[0].b).first { it == s[1].a || it == s[1].b }
        } else null
    } else null

    /** В пятёрке: участник с наименьшей суммарной связью, если он один такой. */
    val apart: Int? = if (size == 5) {
        // Sums the pull of every bond that touches i, then sorts ascending.
        val s = members.indices.map { i -> i to bonds.filter { it.a == i || it.b == i }.sumOf { it.pull } }
            .sortedBy { it.second }
        // A tie for the lowest total gives null.
        if (s[0].second < s[1].second) s[0].first else null
    } else null

    /** Другие участники, которые поднимают или понижают m: (кто, поднятия, понижения). */
    fun nearby(m: Int): List<Triple<Int, Int, Int>> = members.indices.filter { it != m }
        .map { Triple(it, lifts(it, m), drops(it, m)) }
        .filter { (_, u, d) -> u + d > 0 }

    // === Сила внутри и обвязка каждого участника ===

    /** Участник целиком держит хотя бы один канал. */
    fun strongInside(m: Int): Boolean = pillars.any { role(m, it) == Role.CHANNEL }

    /** strong — свой канал, part — единственный держатель рабочих полей, иначе weak. */
    fun inside(m: Int): String = when {
        // The checks run in order, so a member who holds a whole channel is "strong" even if they
        // also hold unique work gates.
        strongInside(m) -> "strong"
        uniqueOf(m).isNotEmpty() -> "part"
        else -> "weak"
    }

    /** Общие каналы, где m держит одни ворота: канал и держатели других ворот. */
    fun allies(m: Int): List<Pair<Pillar, List<Int>>> = pillars
        .filter { it.state == PillarState.SHARED }
        .mapNotNull { pl ->
            val hit = pl.channel.gates.filter { m in holders(it) }
            // Skips channels where m holds neither gate; in a SHARED channel no member holds both
            // gates.
            if (hit.size != 1) return@mapNotNull null
            val other = pl.channel.gates.first { it != hit[0] }
            // The holders of the other gate are sorted so the output order is stable.
            pl to holders(other).sorted()
        }

    /** Ворота m в наполовину закрытых каналах. */
    fun shadows(m: Int): List<Int> = pillars
        .filter { it.state == PillarState.UPPER || it.state == PillarState.LOWER }
        .map { if (it.state == PillarState.UPPER) it.channel.upper else it.channel.lower }
        .filter { m in holders(it) }
        .sorted()
    /** Рабочие поля, которые держит только m. */
    fun uniqueOf(m: Int): List<Int> = WORK_WEIGHT.filter { holders(it) == setOf(m) }

    /**
     * True only when m is the sole holder of at least one KEY_FIELDS gate.
     */
    fun isKey(m: Int): Boolean = KEY_FIELDS.any { holders(it) == setOf(m) }



    /** Кто замыкает канал: для ONE — владельцы целого канала, для SHARED — держатели обеих половин. */
    fun deciders(pl: Pillar): List<Int> = when (pl.state) {
        // Members who hold both gates of the channel.
        PillarState.ONE -> members.indices.filter { role(it, pl) == Role.CHANNEL }
        // Everyone holding either half, sorted; every other state gives an empty list.
        PillarState.SHARED -> (holders(pl.channel.upper) union holders(pl.channel.lower)).sorted()
        else -> emptyList()
    }

    /**
     * Lists hold gates for closes and backup but member indices for easier and harder.
     */
    data class WhatIf(
        val size: Int,
        val closes: List<Int>, // незакрытые рабочие поля, которые закрывает кандидат
        val backup: List<Int>, // поля с одним держателем, которые кандидат дублирует
        val easier: List<Int>, // кого кандидат поднимает больше, чем понижает
        val harder: List<Int>,
    )

    /** Что изменит в составе кандидат c. */
    fun whatIf(c: Chart): WhatIf {
        /**
         * Only PENTA_GATES that the candidate activates are kept, so other gates are ignored.
         */
        val act = PENTA_GATES.filter { g -> c.activations.any { it.gate == g } }.toSet()
        val closes = WORK_WEIGHT.filter { it in act && !held(it) }
        val backup = WORK_WEIGHT.filter { it in act && holders(it).size == 1 }
        /**
         * At five or more members the profile is not rebuilt, so easier and harder stay empty.
         */
        if (size >= 5) return WhatIf(size + 1, closes, backup, emptyList(), emptyList())
        /**
         * Rebuilds a profile with the same sort and today date, so member indices can shift once
         * the candidate is added.
         */
        val next = PentaProfile((members + c).sortedBy { it.birthJd }, today)
        /**
         * Looks members up by reference (===), so positions are found even when two charts are
         * equal by value.
         */
        val ci = next.members.indexOfFirst { it === c }
        val at = members.map { m -> next.members.indexOfFirst { it === m } }
        val n = size + 1
        /**
         * Indices in easier and harder are positions in the current group, mapped to the rebuilt
         * group through at.
         */
        val easier = members.indices.filter { next.lifts(ci, at[it]) > next.drops(ci, at[it]) }
        val harder = members.indices.filter { next.lifts(ci, at[it]) < next.drops(ci, at[it]) }
        return WhatIf(n, closes, backup, easier, harder)
    }

    /**
     * Results follow the order of CareerProfile.WA_CHANNELS, not the member's own channel order.
     */
    fun waOf(m: Int): List<String> = CareerProfile.WA_CHANNELS
        .filter { k -> members[m].definition.definedChannels.any { it.key == k } }



    // ---- хим-статус ----
    data class Fixings(val gotUp: Int, val gotDown: Int, val gaveUp: Int, val gaveDown: Int) {
        val got get() = gotUp + gotDown
        val gave get() = gaveUp + gaveDown
    }

    /**
     * gave counts each fixing once even when m is one of several givers, unlike summing lifts over
     * members.
     */
    fun fixings(m: Int): Fixings {
        val got = penta.gainedFixings.filter { it.to == m }
        val gave = penta.gainedFixings.filter { m in it.from }
        return Fixings(
            got.count { it.kind == FixingKind.EXALTATION },
            got.count { it.kind == FixingKind.DETRIMENT },
            gave.count { it.kind == FixingKind.EXALTATION },
            gave.count { it.kind == FixingKind.DETRIMENT },
        )
    }

    enum class Chem(val key: String) { LOWERED("lowered"), LIFTED("lifted"), RECEIVER("receiver"), GIVER("giver"), EVEN("even") }

    /**
     * Checks run in order. For example, gotUp 1 and gotDown 3 give LOWERED; gotUp 2 and gotDown 2
     * fail both ratio tests, and got 4 >= 2 with no giving gives RECEIVER.
     */
    fun chem(m: Int): Chem {
        val f = fixings(m)
        return when {
            f.gotDown >= 2 && f.gotDown >= f.gotUp * 2 -> Chem.LOWERED
            f.gotUp >= 2 && f.gotUp >= f.gotDown * 2 -> Chem.LIFTED
            // maxOf(.., 1) keeps the test from passing on the first condition alone when gave is
            // 0; it then needs got >= 3 and got >= 2.
            f.got >= 3 && f.got >= maxOf(f.gave, 1) * 2 -> Chem.RECEIVER
            f.gave >= 3 && f.gave >= maxOf(f.got, 1) * 2 -> Chem.GIVER
            else -> Chem.EVEN
        }
    }

    // ---- каналы внутри участника ----
    enum class PillarState(val key: String) { ONE("one"), SHARED("shared"), UPPER("upper"), LOWER("lower"), EMPTY("empty") }
    enum class Role(val key: String) { CHANNEL("channel"), GATE("gate"), NONE("none") }

    /**
     * Holding both gates counts as the whole channel, and holding one counts as a gate.
     */
    fun role(m: Int, p: Pillar): Role {
        val up = m in holders(p.channel.upper); val lo = m in holders(p.channel.lower)
        return when { up && lo -> Role.CHANNEL; up || lo -> Role.GATE; else -> Role.NONE }
    }

    /**
     * Gates in PENTA_GATES order that m holds, whether alone or shared with others.
     */
    fun fieldsOf(m: Int): List<Int> = PENTA_GATES.filter { m in holders(it) }

    // ---- место: позвоночник, кайма ----
    enum class Place(val key: String) { BACKBONE("backbone"), OUTSIDE("outside"), ELDEST("eldest"), YOUNGEST("youngest") }

    /** Позвоночник — единственный держатель не меньше половины закрытых ворот, и их не меньше BACKBONE_MIN. */
    fun places(m: Int): List<Place> = buildList {
        // Counts only gates with at least one holder. For example, 10 held gates with 5 held by m
        // alone meet both tests.
        val closed = PENTA_GATES.filter { held(it) }
        val soleHeld = closed.count { holders(it) == setOf(m) }
        if (closed.isNotEmpty() && soleHeld * 2 >= closed.size && soleHeld >= BACKBONE_MIN) add(Place.BACKBONE)
        // Краевой: не держит ни одних ворот пентады.
        if (fieldsOf(m).isEmpty()) add(Place.OUTSIDE)
        // Index 0 is the earliest birthJd; sortedBy puts null dates first, so a chart without a
        // date also lands here.
        if (m == 0) add(Place.ELDEST)
        // YOUNGEST is only given in a five-member group.
        if (size == 5 && m == size - 1) add(Place.YOUNGEST)
    }

    // ---- состав ----
    /** Поля, которые откроются без участника m; null для состава из трёх и меньше. */
    fun without(m: Int, weight: List<Int> = FAMILY_WEIGHT): List<Int>? {
        // Groups of three or fewer return null instead of a list.
        if (size <= 3) return null
        val rest = Penta(members.filterIndexed { i, _ -> i != m }.map { it.definition })
        // Excludes gates already in gaps, so only gates that m alone was keeping closed are
        // returned; first throws if a weight gate has no slot.
        return weight.filter { g -> rest.slots.first { it.gate == g }.holders.isEmpty() && g !in gaps }
    }

    /**
     * Number of members holding the gate, so 0 means unheld.
     */
    fun weight(gate: Int): Int = holders(gate).size
    fun holdersOf(gate: Int): List<Int> = holders(gate).sorted()

    // ---- кандидаты ----
    /** Внешние кандидаты, закрывающие незакрытые поля коллектива. */
    fun <T> closers(others: List<Pair<T, Chart>>, weight: List<Int>): List<Pair<T, List<Int>>> {
        // Only gates with no holder in the current group are candidates to close.
        val own = weight.filter { !held(it) }
        // Sorted by how many gates are closed, then by the best rank among them. With weight [14,
        // 2, 15], a candidate closing {2, 15} comes before one closing {14}, and {14} comes before
        // {15}.
        return others.map { (o, c) -> o to own.filter { g -> c.activations.any { it.gate == g } } }
            .filter { it.second.isNotEmpty() }
            .sortedWith(compareByDescending<Pair<T, List<Int>>> { it.second.size }
                .thenBy { (_, gs) -> gs.minOf { weight.indexOf(it) } })
    }

    /** Участники, без которых не открывается ни одно рабочее поле (для состава от четырёх). */
    val leaders: List<Int> = if (members.size < 4) emptyList()
    else members.indices.filter { without(it, WORK_WEIGHT).isNullOrEmpty() }

    // ---- держатели ворот ----
    private fun holders(gate: Int) = penta.slots.first { it.gate == gate }.holders.map { it.member }.toSet()
    /**
     * A gate is held when at least one member holds it.
     */
    private fun held(gate: Int) = holders(gate).isNotEmpty()

    // ---- сборка ----
    companion object {
        // Used by clique: each member of the pair must lift the other at least this many times.
        const val CLIQUE_MIN = 2
        const val BACKBONE_MIN = 5
        const val ADULT = 18
        const val GENERATION_GAP = 18
        // Julian day at the Unix epoch, used by ages to convert to milliseconds.
        private const val UNIX_JD = 2440587.5

        // Fixes both the set and the order of pillars; every key must exist in PENTA_CHANNELS.
        val ORDER = listOf("5-15", "2-14", "29-46", "7-31", "1-8", "13-33")
        // Rank order for gaps, main and without; it holds the same gates as WORK_WEIGHT in a
        // different order.
        val FAMILY_WEIGHT = listOf(14, 2, 1, 8, 7, 31, 13, 33, 15, 5, 46, 29)
        /** Порядок полей по важности для работы. */
        val WORK_WEIGHT = listOf(14, 2, 15, 46, 5, 29, 1, 8, 7, 31, 13, 33)
        val URGENT = setOf(14, 15, 46)
        /** Ключевые поля, см. [isKey]. */
        val KEY_FIELDS = listOf(14, 2)
        /** Центры, проверяемые в [openMajority]. */
        val LEAD_CENTERS = listOf(Center.AJNA, Center.HEART, Center.ROOT, Center.SOLAR_PLEXUS, Center.SPLEEN, Center.G)

        // Sorting here fixes member numbering; today defaults to the system date, so ages and
        // generations depend on when the profile is built.
        fun of(charts: List<Chart>, today: LocalDate = LocalDate.now()) =
            PentaProfile(charts.sortedBy { it.birthJd }, today)
    }
}
