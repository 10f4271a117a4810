/*
 * Builds reference JSON-lines dumps of engine results so that other implementations can be
 * compared against them. The moments come first from a golden list in charts.tsv and then from
 * seeded random instants. Each moment's chart is written as one JSON object per line. Arguments
 * from the third onward optionally run further checks: cities, cycles, couples, awakening, penta
 * groups and dream charts. Each check takes a prefix of the same ordered moment list and writes
 * its own file, with quoteJson as the only string escaping.
 */
package hd.app

import hd.app.chart.pairAwareCounts
import hd.app.data.ChartView
import hd.app.data.Cities
import hd.app.data.CompositeView
import hd.app.data.DreamView
import hd.app.data.Engine
import hd.app.data.LifeCycles
import hd.app.data.PairMode
import hd.app.data.PentaView
import hd.app.data.SideMode
import hd.app.theme.Palette
import hd.engine.Awakening
import hd.engine.ChartBuilder
import hd.engine.Composite
import hd.engine.ConnectionKind
import hd.engine.Cycle
import hd.engine.CycleKind
import hd.engine.DreamRaveBuilder
import hd.engine.FixingKind
import hd.engine.Julian
import hd.engine.PENTA_GATES
import hd.engine.Side
import hd.engine.Who
import hd.ephemeris.tables.TableEphemeris
import java.io.BufferedWriter
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.zip.GZIPInputStream
import kotlin.math.roundToInt
import kotlin.random.Random

// Фиксированный момент «сейчас» для сверки транзитов и циклов
private val CYCLE_NOW = Instant.parse("2026-10-26T12:00:00Z")

/**
 * Argument layout: the output path, then an optional random count, then up to six optional dump
 * paths, each of which enables one extra check.
 */
fun main(args: Array<String>) {
    // Without this, args[0] would throw an index error with no explanation.
    require(args.isNotEmpty()) { "нужен путь к файлу эталона" }
    val out = File(args[0])
    // A non-numeric second argument makes toInt throw, so the run stops before anything is
    // written.
    val randomCount = args.getOrNull(1)?.toInt() ?: 100_000
    val eph = TableEphemeris.fromResource()

    // Holds epoch seconds in UTC, with golden moments first and random ones after; the later
    // checks depend on this order because they take prefixes.
    val states = ArrayList<Long>()
    // Золотой набор: дата и время — третье и четвёртое поля строки
    File(System.getProperty("hd.root", "."), "golden/charts.tsv").readLines()
        .filter { it.isNotBlank() }
        .forEach {
            // The split has no limit, so a line with fewer than four tab-separated fields throws
            // IndexOutOfBoundsException.
            val p = it.split('\t')
            // The date and time are joined with "T" and read as UTC wall time; for example
            // "1990-05-17" and "14:30" become 1990-05-17T14:30 at offset zero.
            states.add(LocalDateTime.parse("${p[2]}T${p[3]}").toEpochSecond(ZoneOffset.UTC))
        }
    // The count is taken before random moments are appended, so golden + N below means all golden
    // moments plus the first N random ones.
    val golden = states.size
    // Случайные моменты между 1800 и 2150 годами с постоянным зерном
    val from = LocalDateTime.of(1800, 6, 1, 0, 0).toEpochSecond(ZoneOffset.UTC)
    // nextLong treats this bound as exclusive, so every random moment falls before 1 December
    // 2150.
    val to = LocalDateTime.of(2150, 12, 1, 0, 0).toEpochSecond(ZoneOffset.UTC)
    // With a constant seed, draws are sequential and repeatable, so the first k random moments are
    // the same whatever randomCount is.
    val rnd = Random(20261026)
    repeat(randomCount) { states.add(rnd. nextLong(from, to)) }

    // parentFile is null for a bare file name, which is why the call is null-safe.
    out.parentFile?.mkdirs()
    // Одна JSON-строка на момент: планеты, хирон, ворота, центры, итоги и доли
    out.bufferedWriter(Charsets.UTF_8).use { w ->
            fun mainRows(view: ChartView, side: Side): String =
                view.rows(side).joinToString(",") { quoteJson("${it.planet} ${it.gate}.${it.line} ${it.mark}") }

            // When a side has no chiron, this writes an unquoted JSON null rather than a string.
            fun mainChiron(view: ChartView, side: Side): String =
                view.chiron(side)?.let { quoteJson("${it.gate}.${it.line}") } ?: "null"

            // Keys are sorted so the line text is stable between runs. The value is "d", "p" or
            // "dp", or an empty string if the set holds neither side.
            fun mainGates(view: ChartView): String = view.gateSides.entries.sortedBy { it.key }
                .joinToString(",") { (gate, sides) ->
                    "\"$gate\":" + quoteJson(
                        (if (Side.DESIGN in sides) "d" else "") +
                            (if (Side.PERSONALITY in sides) "p" else ""),
                    )
                }

            // Sorting by name makes the centre list independent of the set's iteration order.
            fun mainCenters(view: ChartView): String =
                view.definedCenters.map { it.name }.sorted().joinToString(",") { quoteJson(it) }

            states.forEach { utc ->
                    val chart = ChartBuilder.of(eph, Julian.of(utc, 0))
                    // mix combines both sides; raw keeps personality only and feeds the "gs" and
                    // "cs" fields.
                    val mix = ChartView(chart, SideMode.BOTH)
                    val raw = ChartView(chart, SideMode.PERSONALITY)
                    // Доли: линии в обратном порядке, затем четверти и контуры
                    val bands = mix.lineShares.reversed() +
                        mix.quarterShares.map { it.second } +
                        mix.circuitShares.map { it.second }
                    // Shares are multiplied by 100 and rounded, with ties going up; for example
                    // 0.125 becomes 12.5 and then 13. The Julian days use Double's default text
                    // form.
                    val line = "{\"s\":$utc,\"jd\":${chart.birthJd},\"djd\":${chart.designJd}," +
                        "\"d\":[${mainRows(mix, Side.DESIGN)}],\"p\":[${mainRows(mix, Side.PERSONALITY)}]," +
                        "\"cd\":${mainChiron(mix, Side.DESIGN)},\"cp\":${mainChiron(mix, Side.PERSONALITY)}," +
                        "\"g\":{${mainGates(mix)}},\"c\":[${mainCenters(mix)}]," +
                        "\"gs\":{${mainGates(raw)}},\"cs\":[${mainCenters(raw)}]," +
                        "\"sum\":[${mix.summary.joinToString(",") { quoteJson(it.second) }}]," +
                        "\"sh\":[${bands.joinToString(",") { (it * 100).roundToInt().toString() }}]}"
                    w.write(line + "\n")
                }
        }
    println("эталон: золотой набор $golden, случайных $randomCount → $out")

    // Необязательные сверки: пути к выгрузкам — аргументы с третьего по восьмой
    args.getOrNull(2)?.let { citiesCheck(File(it)) }
    // take clamps, so a smaller randomCount just gives fewer random moments.
    args.getOrNull(3)?.let { cycleCheck(File(it), states.take(golden + 300), eph) }
    // Each check has its own prefix length. take clamps, so a short list just yields fewer
    // moments.
    args.getOrNull(4)?.let { coupleCheck(File(it), states.take(golden + 400), eph) }
    args.getOrNull(5)?.let { awakeningCheck(File(it), states.take(golden + 60), eph) }
    // The penta check gets the whole list because it chooses its own start indices.
    args.getOrNull(6)?.let { pentaCheck(File(it), states, eph) }
    args.getOrNull(7)?.let { dreamCheck(File(it), states.take(golden + 2000), eph) }
}

/** Ворота, центры и активации по зонам для карт сна. */
private fun dreamCheck(out: File, states: List<Long>, eph: TableEphemeris) {
        // For each moment, writes the dream chart's gates with d/p sides, its sorted defined
        // centres, and its activations grouped by area.
        out.bufferedWriter(Charsets.UTF_8).use { w ->
                states.forEach { utc ->
                    val dream = DreamView(DreamRaveBuilder.of(eph, Julian.of(utc, 0)))
                    // This uses the same d/p encoding as the main dump, with keys sorted by gate.
                    val g = dream.gateSides.entries.sortedBy { it.key }
                        .joinToString(",") { (gate, sides) ->
                            "\"$gate\":" + quoteJson(
                                (if (Side.DESIGN in sides) "d" else "") +
                                    (if (Side.PERSONALITY in sides) "p" else ""),
                            )
                        }
                    val centers = dream.definedCenters.map { it.name }.sorted()
                        .joinToString(",") { quoteJson(it) }
                    // Unlike gates and centres, areas are not sorted here, so their order follows
                    // the iteration of byArea.
                    val areas = dream.dream.definition.byArea.entries
                        .joinToString(",") { (area, acts) ->
                            "\"${area.name}\":[" + acts.joinToString(",") {
                                // Any side other than DESIGN is tagged "p".
                                quoteJson(
                                    "${it.planet} ${it.gate}.${it.line} " +
                                        if (it.side == Side.DESIGN) "d" else "p",
                                )
                            } + "]"
                        }
                    w.write("{\"s\":$utc,\"g\":{$g},\"c\":[$centers],\"a\":{$areas}}" + "\n")
                }
            }
        println("карты сна: ${states.size} → $out")
    }

/** Группы из трёх–пяти соседних карт: владельцы ворот, пропуски и определённые центры. */
private fun pentaCheck(out: File, states: List<Long>, eph: TableEphemeris) {
        // Writes exactly 300 groups, whatever the length of states.
        out.bufferedWriter(Charsets.UTF_8).use { w ->
                repeat(300) { it ->
                    val size = (it % 3) + 3
                    // The start index steps by 37 modulo the free range; for example index 5 gives
                    // size 5 and from = 185 % (n − 5). If states.size equals the size, the modulus
                    // is zero and this throws ArithmeticException.
                    val from = (it * 37) % (states.size - size)
                    // from + size never exceeds states.size. Sorting makes member indices in "m"
                    // follow time order rather than list order.
                    val group = states.subList(from, from + size).sorted()
                    val views = group.map { ChartView(ChartBuilder.of(eph, Julian.of(it, 0))) }
                    val penta = PentaView(views)
                    // Each gate in PENTA_GATES maps to the indices of the group members that hold
                    // it.
                    val holders = PENTA_GATES.joinToString(",") { g ->
                        "\"$g\":[" + penta.holdersOf(g).joinToString(",") + "]"
                    }
                    val members = group.indices.joinToString(",") { it ->
                        "[" + penta.gatesOf(it).joinToString(",") + "]"
                    }
                    // The missing gates are written as raw numbers, and only the count of defined
                    // centres is kept.
                    val fixed = penta.penta.missingGates.joinToString(",")
                    val defined = penta.penta.definition.definedCenters.size
                    w.write(
                        "{\"s\":[${group.joinToString(",")}],\"f\":${penta.penta.isFunctional}," +
                            "\"m\":[$members],\"h\":{$holders},\"x\":[$fixed],\"d\":$defined}" + "\n",
                    )
                }
            }
        println("группы: 300 → $out")
    }

/** Повторы программы пробуждения, а также тип, авторитет и определение карты. */
private fun awakeningCheck(out: File, states: List<Long>, eph: TableEphemeris) {
        // Only moments with a result are counted; moments with a null result still get a line.
        var written = 0
        out.bufferedWriter(Charsets.UTF_8).use { w ->
                states.forEach { utc ->
                    val natal = ChartBuilder.of(eph, Julian.of(utc, 0))
                    val aw = Engine.awakening(natal)
                    // A null result writes a short line with "aw":null and moves on to the next
                    // moment.
                    if (aw == null) {
                        w.write("{\"s\":$utc,\"aw\":null}" + "\n")
                        return@forEach
                    }
                    // Solars are joined unquoted, relying on their toString being a valid JSON
                    // value.
                    val solars = aw.solars.joinToString(",")
                    val channels = aw.channels.joinToString(",") { awakeningRepJson(aw, it) }
                    val gates = aw.gates.joinToString(",") { awakeningRepJson(aw, it) }
                    val def = natal.definition.definedCenters.map { it.name }.sorted()
                        .joinToString(",") { quoteJson(it) }
                    w.write(
                        "{\"s\":$utc,\"birth\":${aw.birthJd},\"solars\":[$solars]," +
                            "\"ch\":[$channels],\"gt\":[$gates],\"type\":${quoteJson(natal.type.name)}," +
                            "\"auth\":${quoteJson(natal.authority.name)},\"def\":[$def]}" + "\n",
                    )
                    // Incremented after the write, so the count matches the full lines written.
                    written++
                }
            }
        println("программы пробуждения: $written → $out")
    }

/**
 * Serialises one repeat as a JSON object. The ages come from aw.age applied to each lived entry,
 * in the same order.
 */
private fun awakeningRepJson(aw: Awakening.Result, r: Awakening.Repeat): String {
    val theme = quoteJson(r.theme.toString())
    val link = quoteJson(r.link.code)
    val lived = r.lived.joinToString(",")
    val ages = r.lived.joinToString(",") { aw.age(it).toString() }
    // expected and z are written through toString with no quoting.
    val e = r.expected
    val z = r.z
    val carrier = r.carrier
    // If carrier is null, both c and cs become null; otherwise each half is handled on its own.
    val c1 = carrier?.first?.let { quoteJson(it.name) } ?: "null"
    val c2 = carrier?.second?.let { quoteJson(it.name) } ?: "null"
    return "{\"t\":$theme,\"l\":$link,\"lived\":[$lived],\"ages\":[$ages]," +
        "\"e\":$e,\"z\":$z,\"c\":$c1,\"cs\":$c2}"
}

/** Пары соседних карт: связи, полученные закрепления и раскладки во всех режимах. */
private fun coupleCheck(out: File, states: List<Long>, eph: TableEphemeris) {
        // Counts the pairs written: n moments give n − 1 pairs, and an empty or one-item list
        // gives none because the range is empty.
        var pairs = 0
        out.bufferedWriter(Charsets.UTF_8).use { w ->
                for (i in 0 until states.size - 1) {
                    val a = ChartView(ChartBuilder.of(eph, Julian.of(states[i], 0)))
                    val b = ChartView(ChartBuilder.of(eph, Julian.of(states[i + 1], 0)))
                    // One layout is written for each PairMode entry, in enum order.
                    val modes = PairMode.entries.joinToString(",") { pairJson(a, b, it) }
                    // Empty names and the default mode serve as the base view for counts, relation
                    // and links.
                    val bare = CompositeView(a, b, "", "")
                    // The order of the four counts is fixed here, so a reader must match it by
                    // position.
                    val kinds = listOf(
                        ConnectionKind.ELECTROMAGNETIC, ConnectionKind.DOMINANCE,
                        ConnectionKind.COMPROMISE, ConnectionKind.COMPANIONSHIP,
                    ).joinToString(",") { bare.count(it).toString() }
                    // The composite is built from the two charts' definitions only; it feeds the
                    // aware counts and the gained fixings.
                    val kin = Composite(a.chart.definition, b.chart.definition)
                    val aware = pairAwareCounts(kin)
                    // для каждого участника: число экзальтаций и остальных полученных закреплений
                    val poles = listOf(
                        Who.FIRST, Who.SECOND,
                    ).flatMap { who ->
                        val mine = kin.gainedFixings.filter { it.to == who }
                        // For example, if FIRST gains 5 fixings and 2 of them are EXALTATION, this
                        // adds [2, 3], followed by the same two numbers for SECOND.
                        val t = mine.count { it.kind == FixingKind.EXALTATION }
                        listOf(t, mine.size - t)
                    }.joinToString(",")

                    // When a connection has no owner, "-" is written in place of its name.
                    val edges = bare.connections.joinToString(",") { quoteJson("${it.kind.name} ${it.channel.key} ${it.owner?.name ?: "-"}") }
                    pairs++
                    w.write(
                        "{\"a\":${states[i]},\"b\":${states[i + 1]}," +
                            "\"rel\":${quoteJson(bare.relation)}," +
                            "\"name\":${bare.relationName?.let(::quoteJson) ?: "null"}," +
                            "\"counts\":[$kinds],\"aware\":[${aware.first},${aware.second},${aware.third}]," +
                            "\"gained\":[$poles],\"links\":[$edges]," +
                            "\"pairs\":[$modes]}" + "\n",
                    )
                }
            }
        println("пары: $pairs → $out")
    }

/** Транзиты и жизненные циклы: возвраты Луны и Солнца с соседними шагами и редкие циклы. */
private fun cycleCheck(out: File, states: List<Long>, eph: TableEphemeris) {
        // The zone is checked before the output file is opened, so a non-UTC default zone stops
        // the run without creating the file.
        val zone = ZoneId.systemDefault().id
        require(zone in setOf("UTC", "Etc/UTC", "Z", "GMT")) { "сверка циклов — в поясе UTC" }

        // Counts transit lines and non-null stages; lines for null cycles are not counted.
        var events = 0
        // Writes one line per stage. A null cycle gets "c":null and no pairs; otherwise its Julian
        // day, epoch milliseconds, age and pair layouts are written.
        fun stage(s: Long, w: BufferedWriter, view: ChartView, tag: String, cy: Cycle?, modes: List<PairMode> = listOf(PairMode.BOTH)) {
            val head = "{\"s\":$s,\"t\":${quoteJson(tag)}"
            if (cy == null) { w.write("$head,\"c\":null}\n"); return }
            val pairs = modes.joinToString(",") { cycleLinePair(view, cy, it) }
            // ms comes from Julian.toInstant, so it can be compared against the jd field.
            w.write("$head,\"jd\":${cy.jd},\"ms\":${Julian.toInstant(cy.jd).toEpochMilli()},\"age\":${cy.ageYears},\"pairs\":[$pairs]}" + "\n")
            events++
        }
        out.bufferedWriter(Charsets.UTF_8).use { w ->
                states.forEach { utc ->
                    val natal = ChartBuilder.of(eph, Julian.of(utc, 0))
                    val view = ChartView(natal)
                    // транзит в фиксированный момент и через 36 ч 17 мин после него
                    for ((tag, now) in listOf("TRANSIT" to CYCLE_NOW, "TRANSIT+" to CYCLE_NOW.plusSeconds(130_620))) {
                        val live = ChartBuilder.of(eph, Julian.of(now.epochSecond, 0))
                        val lv = ChartView(live)
                        // The transit flag goes only to these pair layouts; the cycle stages go
                        // through cycleLinePair without it.
                        val modes = PairMode.entries.joinToString(",") { pairJson(view, lv, it, true) }
                        w.write("{\"s\":$utc,\"t\":${quoteJson(tag)},\"m\":${now.epochSecond}," + "\"pairs\":[$modes]}" + "\n")
                        events++
                    }
                    // The first lunar return is found relative to the fixed CYCLE_NOW. Only this
                    // stage lists every PairMode; the rest use BOTH.
                    val lunar = LifeCycles.initial(natal, CycleKind.LUNAR_RETURN, CYCLE_NOW)
                    stage(utc, w, view, "LUNAR_RETURN", lunar, PairMode.entries)
                    // The neighbouring steps are computed from first.jd and exist only when the
                    // initial return is not null.
                    lunar?.let { first ->
                        stage(utc, w, view, "LUNAR_RETURN+1", LifeCycles.step(natal, CycleKind.LUNAR_RETURN, first.jd, +1))
                        stage(utc, w, view, "LUNAR_RETURN-1", LifeCycles.step(natal, CycleKind.LUNAR_RETURN, first.jd, -1))
                    }
                    val sol = LifeCycles.initial(natal, CycleKind.SOLAR_RETURN, CYCLE_NOW)
                    stage(utc, w, view, "SOLAR_RETURN", sol)
                    sol?.let { first ->
                        stage(utc, w, view, "SOLAR_RETURN+1", LifeCycles.step(natal, CycleKind.SOLAR_RETURN, first.jd, +1))
                        stage(utc, w, view, "SOLAR_RETURN-1", LifeCycles.step(natal, CycleKind.SOLAR_RETURN, first.jd, -1))
                    }
                    // Each rare kind first writes a header line tagged with "*" and holding the
                    // stage count, then one line per stage tagged with its index.
                    for (kind in listOf(CycleKind.SATURN_RETURN, CycleKind.URANUS_OPPOSITION, CycleKind.CHIRON_RETURN)) {
                        val stages = LifeCycles.rare(natal, kind)
                        w.write("{\"s\":$utc,\"t\":${quoteJson(kind.name + "*")},\"n\":${stages.size}}" + "\n")
                        stages.forEachIndexed { i, cy -> stage(utc, w, view, "${kind.name}#$i", cy) }
                    }
                }
            }
        println("циклы: карт ${states.size}, наступлений $events → $out")
    }

/** Раскладка натальной карты с картой наступления цикла. */
private fun cycleLinePair(view: ChartView, cycle: Cycle, mode: PairMode): String =
    pairJson(view, ChartView(cycle.chart), mode)

/**
 * Lays out two charts in one mode: the gate sides, the defined centres, and each planet row with
 * its mark and the person it is attributed to.
 */
private fun pairJson(a: ChartView, b: ChartView, mode: PairMode, transit: Boolean = false): String {
    // Empty names are passed; transit is false unless the caller sets it.
    val v = CompositeView(a, b, "", "", mode, transit)
    // "d" — ворота первой карты, "p" — второй
    val g = v.gateSides.entries.sortedBy { it.key }
        .joinToString(",") { (gate, sides) ->
            "\"$gate\":" + quoteJson(
                (if (CompositeView.FIRST_SLOT in sides) "d" else "") +
                    (if (CompositeView.SECOND_SLOT in sides) "p" else ""),
            )
        }
    // The centre list is sorted so its order does not depend on the set.
    val c = v.definedCenters.map { it.name }.sorted().joinToString(",") { quoteJson(it) }
    // Side.entries fixes the order of the design and personality keys in the output.
    fun rows(view: ChartView): String = Side.entries.joinToString(",") { side ->
        "\"${if (side == Side.DESIGN) "design" else "personality"}\":[" +
            view.rows(side).joinToString(",") { row ->
                val (mark, who) = v.mark(row, view)
                // The palette colours for person A and person B become A and B, a null colour
                // becomes "-", and any other colour becomes "?".
                val tag = when (who) { Palette.personA -> "A"; Palette.personB -> "B"; null -> "-"; else -> "?" }
                quoteJson("${row.planet} ${row.gate}.${row.line} $mark $tag")
            } + "]"
    }
    return "{\"mode\":${quoteJson(mode.name)},\"first\":{${rows(a)}}," +
        "\"second\":{${rows(b)}},\"g\":{$g},\"c\":[$c]}"
}

/** Запросы поиска городов: префиксы названий из индекса cities.bin. */
private fun citiesCheck(out: File) {
        // The index is read from the source tree under the hd.root property, not from the
        // classpath.
        val bin = File(System.getProperty("hd.root", "."), "src/main/resources/cities/cities.bin")
        // названия — первые поля строк после третьей строки-разделителя «.»
        val names = GZIPInputStream(bin.inputStream().buffered()).bufferedReader(Charsets.UTF_8).useLines { lines ->
                var header = 0
                // Lines before the third "." are dropped. After it, each non-empty line
                // contributes its text up to the first tab, and a later "." line counts as a name.
                lines.mapNotNull {
                    when {
                        it == "." && header < 3 -> { header++; null }
                        header == 3 && it.isNotEmpty() -> it.substringBefore('\t')
                        else -> null
                    }
                }.toList()
            }

        // A fixed seed keeps the set of longer prefixes the same from run to run, as long as the
        // name list stays the same.
        val rnd = Random(7)
        // The sorted set drops duplicate prefixes and makes the query order alphabetical.
        val queries = sortedSetOf<String>()
        for (nm in names) {
            if (nm.length >= 2) queries.add(nm.take(2))
            if (nm.length >= 3) queries.add(nm.take(3))
            // About one name in twenty also adds a prefix of length 4 up to the full name; for
            // example, length 7 gives nextInt(4) + 4, which is 4 to 7. The && stops the draw for
            // short names, so the random sequence depends on the names.
            if (nm.length >= 4 && rnd.nextInt(20) == 0) queries.add(nm.take(rnd.nextInt(nm.length - 3) + 4))
        }

        out.bufferedWriter(Charsets.UTF_8).use { w ->
                for (q in queries) {
                    // Each hit is written as label|zone in a single quoted string, in the order
                    // that Cities.search returns them.
                    val hit = Cities.search(q).joinToString(",") { quoteJson("${it.label}|${it.zone}") }
                    w.write("{\"q\":${quoteJson(q)},\"r\":[$hit]}" + "\n")
                }
            }
        println("города: запросов ${queries.size} → $out")
    }

/** Строка JSON в кавычках с экранированием обратной косой черты и кавычек. */
private fun quoteJson(s: String): String =
    "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
