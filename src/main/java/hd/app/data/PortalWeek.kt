package hd.app.data

import hd.engine.Activation
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.DREAM_CHANNELS
import hd.engine.DreamChart
import hd.engine.Julian
import hd.engine.Names
import hd.engine.Planet
import hd.engine.Side

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * Парные порталы сновидческой карты и их ночная проекция по транзитам.
 * Функции чистые: формулировки собирает UI-слой.
 */
object PortalWeek {

    /** Парные ворота: ключ — ворота портала, значение — ворота, которые его будят. */
    val PAIRS: Map<Int, Int> = linkedMapOf(62 to 17, 19 to 49, 12 to 22)

    /** Медленные тела: их события и замыкания относятся к длинному слою. */
    val SLOW: Set<Planet> = setOf(
        Planet.NORTH_NODE, Planet.SOUTH_NODE, Planet.JUPITER,
        Planet.SATURN, Planet.URANUS, Planet.NEPTUNE, Planet.PLUTO,
    )

    /** Эффект транзита на парный портал. */
    enum class Effect { WAKES, STRENGTHENS, OPENS }

    /** Парный портал, активированный в карте: стороны и линии активаций. */
    class Portal(
        val gate: Int,
        val sides: Set<Side>,
        val lines: List<Int>,
    ) {
        val fixed: Boolean get() = sides.contains(Side.PERSONALITY)
    }

    /** Порталы из [PAIRS], ворота которых активированы в карте. */
    fun portals(dream: DreamChart): List<Portal> =
        PAIRS.keys.mapNotNull { gate ->
            val acts = dream.activations.filter { it.gate == gate }
                .takeIf(List<Activation>::isNotEmpty) ?: return@mapNotNull null
            Portal(
                gate,
                acts.mapTo(LinkedHashSet(), Activation::side),
                acts.map(Activation::line).distinct().sorted(),
            )
        }

    /**
     * Эффекты стояния ворот [gate] на парные порталы; [own] — ворота порталов, активированных в карте.
     * Пустой список — ворота ни на что не влияют.
     */
    private fun effects(gate: Int, own: Set<Int>): List<Pair<Int, Effect>> =
        PAIRS.mapNotNull { (p, q) ->
            when {
                // Branch order matters. A transit on the waking gate q counts only for a portal in
                // the chart. For a portal not in the chart, only a stand on p itself yields OPENS.
                p in own && gate == q -> p to Effect.WAKES
                p in own && gate == p -> p to Effect.STRENGTHENS
                p !in own && gate == p -> p to Effect.OPENS
                else -> null
            }
        }

    /** Стояние транзитного тела в одних воротах. */
    private class Stay(val planet: Planet, val gate: Int, val from: Instant, val to: Instant)

    /**
     * Ночи от [today]: считает стояния транзитных тел персоналки (с ингрессами)
     * и режет их по ночным окнам [22:00 — 07:00) местного времени.
     * [waking] даёт кандидатов замыканий и слабые точки.
     */
    fun week(
        dream: DreamChart,
        today: LocalDate,
        zone: ZoneId,
        nights: Int = NIGHTS,
        waking: Chart? = null,
    ): List<Night> {
        val own = portals(dream).mapTo(HashSet(), Portal::gate)
        val start = today.atTime(EVENING, 0).atZone(zone).toInstant()
        /**
         * Covers every night window. With nights = 7 it runs from 22:00 on today to 07:00 seven
         * days later.
         */
        val end = today.plusDays(nights.toLong()).atTime(MORNING, 0).atZone(zone).toInstant()
        val chart = Engine.chart(start)
        val ingresses = Engine.transitIngresses(start, end)
        // Каждый ингресс закрывает стояние в текущих воротах и открывает следующее
        val stays = chart.side(Side.PERSONALITY).flatMap { a ->
            var gate = a.gate
            var from = start
            val out = mutableListOf<Stay>()
            // Expects each body's ingresses in time order, so its stays chain without gaps from
            // start to end. A body with no ingress keeps its starting gate for the whole range.
            for (i in ingresses.filter { it.planet == a.planet }) {
                val instant = Julian.toInstant(i.jd)
                out += Stay(a.planet, gate, from, instant)
                gate = i.toGate
                from = instant
            }
            out += Stay(a.planet, gate, from, end)
            out
        }
        val candidates = waking?.let { candidates(it, dream) } ?: emptyList()
        val weak = waking?.let { WeakPoints.of(it, dream) }.orEmpty().mapTo(HashSet()) { it.gate }
        return (0 until nights).map { i ->
            val d = today.plusDays(i.toLong())
            val start = d.atTime(EVENING, 0).atZone(zone).toInstant()
            val end = d.plusDays(1).atTime(MORNING, 0).atZone(zone).toInstant()
            // The overlap test is half-open, so a stay that only touches the window at 22:00 or
            // 07:00 is dropped. Kept stays are clipped to the window.
            val segs = stays.filter { it.from < end && it.to > start }
                .map { Stay(it.planet, it.gate, maxOf(it.from, start), minOf(it.to, end)) }
            val events = segs.flatMap { s ->
                effects(s.gate, own).map { (portal, effect) -> Event(s.planet, s.gate, portal, effect, s.from, s.to) }
            }
            // Короткие эффекты, повторяющие длинный (тот же портал и эффект), отбрасываются
            val longKeys = events.filter(Event::long).mapTo(HashSet()) { it.portal to it.effect }
            Night(
                d, start, end,
                events.filter { it.long || it.portal to it.effect !in longKeys }
                    .sortedWith(compareBy(Event::effect, Event::from)),
                closures = candidates.mapNotNull { closure(it, dream, weak, segs) }
                    .sortedWith(compareBy<Closure> { it.weak == null }.thenBy { it.from }),
            )
        }
    }

    /** Каналы сна, не определённые ни в дневной, ни в сновидческой карте. */
    fun candidates(waking: Chart, dream: DreamChart): List<ChannelDef> {
        val inMap = waking.definition.definedChannels.mapTo(HashSet(), ChannelDef::key) +
            dream.definition.definedChannels.mapTo(HashSet(), ChannelDef::key)
        return DREAM_CHANNELS.filter { it.key !in inMap }
    }

    /** Замыкание канала [c] транзитами одной ночи, если оно есть. */
    private fun closure(
        c: ChannelDef,
        dream: DreamChart,
        weak: Set<Int>,
        segs: List<Stay>,
    ): Closure? {
        val design = dream.definition.activeGates
        val aSegs = segs.filter { it.gate == c.a }
        val bSegs = segs.filter { it.gate == c.b }
        val groups = when {
            // Одни ворота канала уже активны во сне — хватает стояния на других
            design.contains(c.a) -> bSegs.map { listOf(it) }
            design.contains(c.b) -> aSegs.map { listOf(it) }
            // Иначе нужны пересекающиеся по времени стояния на обоих воротах
            else -> aSegs.flatMap { a -> bSegs.filter { a.from < it.to && it.from < a.to }.map { listOf(a, it) } }
        }
        if (groups.isEmpty()) return null
        // Если есть группы только из медленных тел — замыкание описывается ими
        val slow = groups.filter { g -> g.all { it.planet in SLOW } }
        val chosen = if (slow.isNotEmpty()) slow else groups
        return Closure(
            c,
            weak = listOf(c.a, c.b).firstOrNull { it in design && it in weak },
            bodies = chosen.flatten().map { it.planet to it.gate }.distinct(),
            from = if (slow.isNotEmpty()) chosen.flatten().minOf { it.from } else groups.minOf { g -> g.maxOf { it.from } },
            to = if (slow.isNotEmpty()) chosen.flatten().maxOf { it.to } else groups.maxOf { g -> g.minOf { it.to } },
        )
    }

    /** Замыкание канала транзитами (long — все тела медленные). */
    class Closure(val channel: ChannelDef, val weak: Int?, val bodies: List<Pair<Planet, Int>>, val from: Instant, val to: Instant) {
        /**
         * Always true when closure picked slow-only groups.
         */
        val long: Boolean get() = bodies.all { it.first in SLOW }
    }

    /** Эффект транзитного тела на портал в пределах одной ночи (long — тело медленное). */
    class Event(val planet: Planet, val gate: Int, val portal: Int, val effect: Effect, val from: Instant, val to: Instant) {
        val long: Boolean get() = planet in SLOW
    }

    /** Ночное окно с событиями и замыканиями; short и shortClosures — только с быстрыми телами. */
    class Night(val date: LocalDate, val start: Instant, val end: Instant, val events: List<Event>, val closures: List<Closure> = emptyList()) {
        val short: List<Event> get() = events.filter { !it.long }
        val shortClosures: List<Closure> get() = closures.filter { !it.long }
    }

    /**
     * Длинное событие или замыкание.
     * @param since вечер, с которого оно впервые встречается в окне.
     * @param until момент, когда оно закончится (null — не найден).
     */
    class Lasting(val event: Event?, val closure: Closure?, val since: LocalDate, val until: Instant?)

    /**
     * Длинные события и замыкания окна, каждое один раз — с ночи, где оно встретилось впервые.
     */
    fun lasting(week: List<Night>): List<Lasting> {
        /**
         * Shared by events and closures. Their keys are Triple and Pair, so they never collide.
         * Effect is not in the event key, so a later night's different effect on the same planet,
         * gate and portal is skipped.
         */
        val seen = HashSet<Any>()
        return week.flatMap { night ->
            val e = night.events.filter { it.long && seen.add(Triple(it.planet, it.gate, it.portal)) }
                .map { Lasting(it, null, night.date, until(it.planet, it.gate, night.start)) }
            // Замыкание заканчивается, когда первое из его тел покидает свои ворота
            val c = night.closures.filter { it.long && seen.add(it.channel.key to it.bodies) }
                .map { Lasting(null, it, night.date, it.bodies.mapNotNull { (p, g) -> until(p, g, night.start) }.minOrNull()) }
            e + c
        }
    }

    /** Момент, когда тело покинет ворота [gate] (поиск на четыре года вперёд); null — не считается или не найден. */
    fun until(planet: Planet, gate: Int, from: Instant): Instant? {
        if (!Engine.computes(planet)) return null
        val jd = Julian.of(from)
        // 1461 days = 4 × 365.25, four Julian years. The first ingress leaving [gate] is taken.
        return Engine.ingresses(jd, jd + 1461.0, listOf(planet))
            .firstOrNull { it.fromGate == gate }?.let { Julian.toInstant(it.jd) }
    }

    /** Первая ночь в пределах [AHEAD] ночей с коротким замыканием на слабой точке. */
    fun nextWeak(dream: DreamChart, waking: Chart, after: LocalDate, zone: ZoneId): Pair<Night, Closure>? {
        // Returns before computing up to AHEAD nights of transits when there is no weak point to
        // match.
        if (WeakPoints.of(waking, dream).isEmpty()) return null
        return week(dream, after, zone, AHEAD, waking).firstNotNullOfOrNull { night ->
            night.shortClosures.firstOrNull { it.weak != null }?.let { night to it }
        }
    }

    /** «Ночь на вечер X» — день вечера, от которого считается ночь (окно заканчивается утром следующего дня). */
    fun eveningOf(instant: Instant, zone: ZoneId): LocalDate =
        instant.atZone(zone).minus(java.time.Duration.ofHours(MORNING.toLong())).toLocalDate()

    /** Тела, сгруппированные по воротам: «… и … в N-х». */
    fun bodiesText(bodies: List<Pair<Planet, Int>>): String =
        bodies.groupBy({ it.second }, { it.first }).entries.joinToString(" и ") { (gate, planets) ->
            planets.joinToString(" и ", transform = Names::of) + " в $gate-х"
        }

    /** «до …»: число и месяц, если до даты меньше 60 дней, иначе месяц и год. */
    fun untilText(until: Instant?, from: Instant, zone: ZoneId): String? {
        if (until == null) return null
        val locale = Locale.forLanguageTag("ru")
        val lastingDate = until.atZone(zone).toLocalDate()
        // The 60-day threshold is measured from [from], not from today.
        return if (java.time.Duration.between(from, until) < java.time.Duration.ofDays(60)) {
            "до " + lastingDate.format(java.time.format.DateTimeFormatter.ofPattern("d MMMM", locale))
        } else {
            "до " + lastingDate.format(java.time.format.DateTimeFormatter.ofPattern("MMMM yyyy", locale))
        }
    }

    /** Ночей в недельном окне. */
    const val NIGHTS = 7
    /** Ночей вперёд в поиске замыкания на слабой точке. */
    const val AHEAD = 30
    /** Начало ночного окна, час вечера. */
    private const val EVENING = 22
    /** Конец ночного окна, час утра. */
    private const val MORNING = 7
}
