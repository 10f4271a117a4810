/*
 * Works out which transit events to notify about and turns them into notification text. Five
 * toggles and a send hour live in Compose state. They are saved as key=value lines together with
 * three markers of what has already been told. `set` saves the settings and asks the platform to
 * schedule sends at the hour, or passes null when every toggle is off. `due` collects onsets from
 * the last covered instant up to the next send time, advances that instant and saves it.
 * `message`, `dreamMessage`, `pairMessage` and `seasonMessage` turn onset lists into a title and
 * lines. `today` builds the day summary from the same onset finders, reads no toggles and leaves
 * the stored markers untouched.
 */
package hd.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hd.app.chart.firstLine
import hd.app.chart.seasonAccentKey
import hd.app.chart.seasonCenterName
import hd.app.chart.shareRange
import hd.app.chart.shiftWho
import hd.app.theme.Platform
import hd.engine.Authority
import hd.engine.Center
import hd.engine.Chart
import hd.engine.ConnectionKind
import hd.engine.Definition
import hd.engine.DreamChart
import hd.engine.HdType
import hd.engine.Names
import hd.engine.Planet
import hd.engine.Who
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Уведомления о транзитах: настройки, расписание и тексты сообщений.
 * Настройки хранятся в alerts.txt в каталоге данных приложения.
 */
object TransitAlerts {

    /**
     * Used when the file has no hour, or when the stored hour is outside 0..23.
     */
    const val DEFAULT_HOUR = 9

    /** Сколько строк пары показываем целиком; остальное — одной строкой-хвостом. */
    private const val MAX_LINES = 8

    /** За сколько дней до сезона он попадает в сводку дня. */
    const val SEASON_DAYS = 3L

    /**
     * A getter rather than a stored value, so the path is resolved against
     * `Platform.current.dataDir` on every read and write.
     */
    private val file get() = File(Platform.current.dataDir, "alerts.txt")

    /**
     * The toggles have private setters, so they change only in `init` or through `set`, which also
     * saves them and reschedules.
     */
    var centers by mutableStateOf(false); private set
    var gaps by mutableStateOf(false); private set
    var moon by mutableStateOf(false); private set
    var portals by mutableStateOf(false); private set

    /** Транзиты пары: ваша карта и карта партнёра. */
    var pair by mutableStateOf(false); private set
    /**
     * Local hour of the day, 0..23, at which `nextAt` places the next send.
     */
    var hour by mutableStateOf(DEFAULT_HOUR); private set

    /**
     * Depends only on the toggles, not on `hour`; `set` uses it to choose between scheduling and
     * cancelling with null.
     */
    val enabled: Boolean get() = centers || gaps || moon || portals || pair

    /** До какого момента события уже разосланы. */
    private var coveredUntil: Instant? = null

    /** Вечер сна, о котором уже сказали. */
    private var portalsAfter: LocalDate? = null

    /** Дата начала сезона, о котором уже сказали. */
    private var seasonTold: LocalDate? = null

    /**
     * Runs on first use of the object. A missing file leaves everything at its defaults. An
     * exception, such as a malformed date, stops the block: fields assigned before the failing
     * line keep their loaded values and later ones keep their defaults.
     */
    init {
        runCatching {
            if (file.isFile) {
                // Each line splits at its first '='. A line without '=' maps to itself, and a
                // repeated key keeps its last value.
                val map = file.readLines().associate { it.substringBefore('=') to it.substringAfter('=') }
                // Only the exact text "true" turns a toggle on; any other value or a missing key
                // reads as false.
                centers = map["centers"] == "true"
                gaps = map["gaps"] == "true"
                moon = map["moon"] == "true"
                portals = map["portals"] == "true"
                pair = map["pair"] == "true"
                // For example, a stored "25" or "x" falls back to `DEFAULT_HOUR`.
                hour = map["hour"]?.toIntOrNull()?.takeIf { it in 0..23 } ?: DEFAULT_HOUR
                // An empty value is read as null, which matches how `store` writes a null marker.
                coveredUntil = map["covered"]?.takeIf { it.isNotEmpty() }?.let { Instant.parse(it) }
                portalsAfter = map["portalsAfter"]?.takeIf { it.isNotEmpty() }?.let { LocalDate.parse(it) }
                seasonTold = map["season"]?.takeIf { it.isNotEmpty() }?.let { LocalDate.parse(it) }
            }
        }
    }

    /**
     * Each parameter defaults to the current value, so a caller can change one setting and keep
     * the rest.
     */
    fun set(
        centers: Boolean = this.centers,
        gaps: Boolean = this.gaps,
        moon: Boolean = this.moon,
        portals: Boolean = this.portals,
        pair: Boolean = this.pair,
        hour: Int = this.hour,
    ) {
        // All fields are assigned before `store` and scheduling, so both see the new values.
        this.centers = centers; this.gaps = gaps; this.moon = moon; this.portals = portals; this.pair = pair; this.hour = hour
        store()
        Platform.current.scheduleAlerts(if (enabled) hour else null)
    }

    /**
     * Rewrites the whole file with all nine keys in the format `init` reads back. Null markers are
     * written as empty values, and any I/O failure is swallowed.
     */
    private fun store() {
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(
                "centers=$centers\ngaps=$gaps\nmoon=$moon\nportals=$portals\npair=$pair\nhour=$hour" +
                    "\ncovered=${coveredUntil ?: ""}\nportalsAfter=${portalsAfter ?: ""}\nseason=${seasonTold ?: ""}",
            )
        }
    }

    /** Сезон, о котором пора сказать, и через сколько дней он начнётся (от 1 до [SEASON_DAYS]). */
    fun seasonDue(natal: Chart, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): Pair<Seasons.Season, Long>? {
        // Season reminders share the `centers` toggle; there is no separate switch.
        if (!centers) return null
        val today = LocalDate.ofInstant(now, zone)
        // Counts calendar days in the zone, not 24-hour periods. For example, if today is the 10th
        // and a season starts at 01:00 on the 12th, days is 2. The first season in `Seasons.of`
        // order that starts 1 to 3 days ahead and has a start date different from `seasonTold` is
        // returned.
        return Seasons.of(natal, now).asSequence().filter { it.start > now }
            .map { it to ChronoUnit.DAYS.between(today, LocalDate.ofInstant(it.start, zone)) }
            .firstOrNull { (season, days) -> days in 1..SEASON_DAYS && LocalDate.ofInstant(season.start, zone) != seasonTold }
    }

    /** Отметить, что о сезоне уже сказали. */
    fun seasonTold(s: Seasons.Season, zone: ZoneId = ZoneId.systemDefault()) {
        // Stores the start date, not the instant, because `seasonDue` compares dates, so any
        // season starting on that date stays silent.
        seasonTold = LocalDate.ofInstant(s.start, zone)
        store()
    }

    /** "Завтра — ваш сезон": заголовок и строки с центром, сроком и первым предложением текста. */
    fun seasonMessage(
        natal: Chart, s: Seasons.Season, days: Long, zone: ZoneId = ZoneId.systemDefault(),
        texts: (String) -> Map<String, String> = { TextStore.blocking(it, Purchases.subscribed, Purchases.purchaseFor(null)?.id) },
    ): Pair<String, List<String>> {
        // Picks the Russian plural: 2, 3 and 4 take "дня", and any other count above one takes
        // "дней", such as 5 → "дней".
        val head = when (days) {
            1L -> "Завтра — ваш сезон"
            else -> "Через $days ${if (days in 2..4) "дня" else "дней"} — ваш сезон"
        }
        // The accent text is chosen by the season's main center and the natal type, and
        // `firstLine` trims it to its first sentence. `listOfNotNull` drops this line whenever it
        // is null.
        val about = firstLine(texts("type.transits-season")[seasonAccentKey(s.pattern.main, natal.type)])
        val lines = listOfNotNull(
            seasonCenterName(s.pattern.main) + " · " + shareRange(s.start, s.end, zone),
            about,
        )
        return head to lines
    }

    /** Сводка дня: погода, сон, пара и ближайший сезон. */
    fun today(
        natal: Chart, dream: DreamChart?, partner: Chart?,
        now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault(),
        texts: (String) -> Map<String, String> = { TextStore.blocking(it, true, null) },
    ): List<Today> {
        // The window runs from local midnight to the next midnight, which is 23 or 25 hours on a
        // clock-change day. Unlike `due`, this summary ignores the toggles: it uses all center and
        // gap onsets, Moon onsets for every Reflector, dream events whenever a dream chart is
        // given, and pair onsets whenever a partner is given.
        val today = LocalDate.ofInstant(now, zone)
        val start = today.atStartOfDay(zone).toInstant()
        val tomorrow = today.plusDays(1).atStartOfDay(zone).toInstant()
        // Показываем только то, что ещё не закончилось.
        val sky = (onsets(natal, start, tomorrow) +
            (if (natal.type == HdType.REFLECTOR) moonOnsets(natal, start, tomorrow) else emptyList())
            ).filter { it.end == null || it.end > now }.sortedWith(ORDER)
        // Joins last night's short events, flagged `after`, with the new events of nights that
        // start today; these are not filtered by end time.
        val night = dream?.let { dreamLastNight(it, now, zone, natal).second + dreamOnsets(it, start, tomorrow, zone, natal) }
            .orEmpty().sortedWith(ORDER)
        val pairSky = if (partner != null) pairOnsets(natal.definition, partner.definition, start, tomorrow)
            .filter { it.end == null || it.end > now } else emptyList()
        // Matches only a season exactly `SEASON_DAYS` calendar days away and ignores `seasonTold`,
        // unlike `seasonDue`, which accepts 1 to 3 days.
        val season = Seasons.of(natal, now).firstOrNull {
            it.start > now && ChronoUnit.DAYS.between(today, LocalDate.ofInstant(it.start, zone)) == SEASON_DAYS
        }
        // Entries keep a fixed order: weather, dream, pair, season, and any empty group is
        // skipped.
        return buildList {
            // Если всё уже началось — заголовок в настоящем времени.
            if (sky.isNotEmpty()) message(sky, now, zone).let {
                // The lines always come from `message`; only the title changes to the
                // present-tense form.
                add(Today("weather", if (sky.all { o -> o.start <= now }) goingTitle(sky) else it.first, it.second))
            }
            if (night.isNotEmpty()) dreamMessage(night, natal.authority, now, zone, texts).let {
                add(Today("dream", it.first, it.second))
            }
            // Names are passed empty because `pairOnsets` makes only center and motor news, so the
            // shift branch of `pairMessage` that would use them is not reached.
            if (pairSky.isNotEmpty()) pairMessage(pairSky, "", "", now, zone = zone).let {
                add(Today("pair", if (pairSky.all { o -> o.start <= now }) pairGoingTitle(pairSky) else it.first, it.second))
            }
            if (season != null) seasonMessage(natal, season, SEASON_DAYS, zone, texts).let {
                add(Today("season", it.first, it.second))
            }
        }
    }

    /** Заголовок погоды, когда все события уже идут. */
    private fun goingTitle(onsets: List<Onset>): String {
        // Title priority is gaps, then defined centers, then the Moon; a center-less, Moon-less
        // onset here can only be a gap.
        val ws = onsets.mapNotNull { it.center }.distinct()
        val gap = onsets.firstOrNull { it.center == null && it.moon == null }
        return when {
            gap != null && gap.gapCount == 1 -> "Транзит сейчас закрывает ваш разрыв"
            gap != null -> "Транзит сейчас закрывает ваши разрывы"
            ws.size == 1 -> "Транзит сейчас определяет: ${fullName(ws[0])}"
            ws.size > 1 -> "Транзиты сейчас определяют центры: ${ws.size}"
            // The Moon branches are reached only when there are no gap and no center onsets, so
            // the count is of Moon channel changes.
            onsets.size == 1 -> "Луна сейчас замыкает канал"
            else -> "Луна сейчас замыкает каналы"
        }
    }

    /**
     * The throat window takes priority, then the number of distinct center windows; with no
     * centers, only motor news is left.
     */
    private fun pairGoingTitle(onsets: List<Onset>): String {
        val news = onsets.mapNotNull { it.pair }
        val centers = news.mapNotNull { it.center }
        return when {
            Center.THROAT in centers -> "Небо сейчас даёт вашей паре голос"
            centers.distinct().size == 1 -> "Небо сейчас закрывает окно вашей пары"
            centers.distinct().size > 1 -> "Небо сейчас закрывает окна вашей пары: ${centers.distinct().size}"
            else -> "У вашей пары сейчас есть действие"
        }
    }

    /** Уведомления доступны владельцу своей карты с подпиской. */
    fun available(charts: List<SavedChart>): Boolean {
        // Requires that `Purchases.me` finds the user's own chart among the saved ones and that
        // this chart is subscribed.
        val me = Purchases.me(charts)
        return me != null && Purchases.subscribedFor(me)
    }

    /**
     * Pair alerts also need a partner chart among the saved ones.
     */
    fun pairAvailable(charts: List<SavedChart>): Boolean =
        available(charts) && MyChart.partnerAmong(charts) != null

    /** Когда сыграет следующее уведомление. */
    fun nextAt(hour: Int, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): Instant {
        // Today's slot counts only if it is strictly after now. With hour 9 and now exactly 09:00,
        // the result is 09:00 tomorrow.
        val today = LocalDate.ofInstant(now, zone).atTime(hour, 0).atZone(zone).toInstant()
        return if (today.isAfter(now)) today else LocalDate.ofInstant(now, zone).plusDays(1).atTime(hour, 0).atZone(zone).toInstant()
    }

    /** Если покрытие уже наступило или его нет — запускаться сразу. */
    fun nextRun(now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): Instant =
        if (coveredUntil?.isAfter(now) == true) nextAt(hour, now, zone) else now

    /** События с прошлой рассылки до следующей; [dream] — карта сна, без неё порталы не считаются. */
    fun due(
        natal: Chart, dream: DreamChart? = null, partner: Chart? = null,
        now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault(),
    ): List<Onset> {
        // The one-minute push means a run at or just before the slot targets the next day's slot.
        // For example, with hour 9 and now at 08:59:30, until is 09:00 tomorrow rather than the
        // current slot.
        val until = nextAt(hour, now.plusSeconds(60), zone)
        // После перерыва дольше шести часов не копим: иначе придёт пачка уведомлений подряд.
        val since = coveredUntil?.takeIf { it.isAfter(now.minus(Duration.ofHours(6))) && it.isBefore(until) } ?: now
        // Прошлую ночь сообщаем один раз на вечер (см. [portalsAfter]).
        val fresh = if (portals && dream != null) dreamLastNight(dream, now, zone, natal).let { (date, onsets) ->
            if (date == portalsAfter) emptyList() else onsets.also { portalsAfter = date }
        } else emptyList()
        // Each source is gated by its own toggle. Center and gap onsets share one scan, and Moon
        // onsets also require a Reflector type.
        val out = fresh + onsets(natal, since, until, centers = centers, gaps = gaps) +
            (if (moon && natal.type == HdType.REFLECTOR) moonOnsets(natal, since, until) else emptyList()) +
            (if (portals && dream != null) dreamOnsets(dream, since, until, zone, natal) else emptyList()) +
            (if (pair && partner != null) pairOnsets(natal.definition, partner.definition, since, until) else emptyList())
        val sorted = out.sortedWith(ORDER)
        // Advanced even when nothing was found, so the next call starts from this slot and does
        // not repeat these events.
        coveredUntil = until
        store()
        return sorted
    }

    /** Кратковременные события сна прошлой ночи и дата её вечера; [waking] — карта бодрствования. */
    fun dreamLastNight(
        dream: DreamChart, now: Instant, zone: ZoneId = ZoneId.systemDefault(), waking: Chart? = null,
    ): Pair<LocalDate, List<Onset>> {
        // Works on local time in the given zone.
        val time = ZonedDateTime.ofInstant(now, zone)
        // До 7 утра прошлая ночь ещё не закончилась — берём вечер раньше.
        val evening = time.toLocalDate().minusDays(if (time.hour >= 7) 1 else 2)
        // Requests two nights starting the day before that evening, so `fresh` can compare that
        // night with the one before it.
        val nights = PortalWeek.week(dream, evening.minusDays(1), zone, 2, waking)
        val out = fresh(nights[0], nights[1])
            .filter { !(it.portal?.long ?: it.closure!!.long) }
            .distinctBy { it.portal?.let { p -> "p" + p.portal } ?: ("c" + it.closure!!.channel.key) }
            .map { Onset(null, it.start, it.end, portal = it.portal, closure = it.closure, after = true) }
        return evening to out
    }

    /** Сообщение о сне: прошедшие события ночи и предстоящие, с советами по авторитету. */
    fun dreamMessage(
        onsets: List<Onset>, authority: Authority?, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault(),
        texts: (String) -> Map<String, String> = { TextStore.blocking(it, Purchases.subscribed, Purchases.purchaseFor(null)?.id) },
        until: (Planet, Int, Instant) -> Instant? = PortalWeek::until,
    ): Pair<String, List<String>> {
        // Non-dream onsets in the list are ignored entirely.
        val past = onsets.filter { it.after && it.dream }
        val ahead = onsets.filter { !it.after && it.dream }
        // Событие моложе двенадцати часов — ещё "эта" ночь.
        val word = (if (past.any { Duration.between(it.start, now) < Duration.ofHours(12) }) "этой ночью" else "прошлой ночью")
            .replaceFirstChar { it.uppercase() }
        // A title about the past night takes priority; the coming events then appear only as
        // lines.
        val title = if (past.isNotEmpty()) dreamTitle(past, word) else dreamTitle(ahead, null)
        // Shared by the past and coming loops, so each piece of advice appears once in the whole
        // message.
        val seen = HashSet<String>()

        // Совет по порталу или каналу — один раз на ключ за сообщение.
        fun advice(o: Onset): String? {
            // Portal advice is keyed by portal number and closure advice by channel key.
            val key = o.portal?.let { "dream.portal." + it.portal } ?: ("dream.transit." + o.closure!!.channel.key)
            if (!seen.add(key)) return null
            val authKey = if (o.portal != null) "dream.portal.auth" else "dream.transit.auth"
            // Joins the morning text with the authority text, dropping whichever is missing, and
            // strips "**" markers.
            val text = listOfNotNull(
                texts(key)[key + " part=morning view=full"],
                authority?.let { texts(authKey)[authKey + " part=" + DreamLayers.authorityKey(it) + " view=full"] },
            ).joinToString(" ").replace("**", "")
            // Returns null when neither text exists, so no empty line is added.
            return text.takeIf { it.isNotBlank() }
        }

        val lines = buildList {
            for (o in past) {
                val p = o.portal
                if (p != null) {
                    // Past events come through `fresh`, which drops strengthening events, so the
                    // other branch describes an opened portal.
                    val what = if (p.effect == PortalWeek.Effect.WAKES) "разбудило ваш портал ${p.portal}"
                    else "открыло портал ${p.portal} (${PORTAL_AREA.getValue(p.portal)})"
                    add("$word небо $what: ${Names.of(p.planet)} в ${p.gate}-х")
                } else {
                    // A dream onset without a portal always carries a closure.
                    val c = o.closure!!
                    add(
                        "$word небо замкнуло канал ${c.channel.key} " +
                            (if (c.weak != null) "через вашу слабую точку ${c.weak}" else "— слабая точка на одну ночь") +
                            ": " + PortalWeek.bodiesText(c.bodies),
                    )
                }
                advice(o)?.let { add(it) }
            }
            // Used by `dreamLine` to say "tonight" when an event's evening is today.
            val today = LocalDate.ofInstant(now, zone)
            for (o in ahead) {
                // Each coming event gets its own line, followed by its advice if that key has not
                // been used yet.
                add(dreamLine(o, today, zone, until))
                advice(o)?.let { add(it) }
            }
        }
        return title to lines
    }

    /** Заголовок о сне; [past] — слово прошедшей ночи, null — для предстоящей. */
    private fun dreamTitle(onsets: List<Onset>, past: String?): String {
        // Distinct portal numbers and closures counted by channel key decide the wording. The
        // order is: mixed kinds, one portal, several portals, any closure through a weak point,
        // one closure, several closures. An empty list falls through to the last case.
        val portals = onsets.mapNotNull { it.portal?.portal }.distinct()
        val closures = onsets.mapNotNull { it.closure }.distinctBy { it.channel.key }
        return when {
            portals.isNotEmpty() && closures.isNotEmpty() ->
                if (past != null) "$past небо коснулось вашей карты сна" else "Ночью небо коснётся вашей карты сна"
            portals.size == 1 ->
                if (past != null) "$past небо коснулось портала сна ${portals[0]}" else "Ночью откроется портал сна ${portals[0]}"
            portals.size > 1 ->
                if (past != null) "$past небо коснулось порталов сна" else "Ночью откроются порталы сна"
            closures.any { it.weak != null } ->
                if (past != null) "$past небо задело вашу слабую точку" else "Ночью небо заденет вашу слабую точку"
            closures.size == 1 ->
                if (past != null) "$past небо замкнуло канал сна ${closures[0].channel.key}"
                else "Ночью небо замкнёт канал сна ${closures[0].channel.key}"
            else ->
                if (past != null) "$past небо замкнуло каналы сна" else "Ночью небо замкнёт каналы сна"
        }
    }

    /** Строка о предстоящем событии сна; [today] — сегодняшняя дата. */
    private fun dreamLine(onset: Onset, today: LocalDate, zone: ZoneId, until: (Planet, Int, Instant) -> Instant?): String {
        // Every dream onset has either a portal or a closure, which is what the non-null assertion
        // on `trace` below relies on.
        val p = onset.portal
        val trace = onset.closure
        val what = if (p != null) "${Names.of(p.planet)} в ${p.gate}-х ${when (p.effect) {
            PortalWeek.Effect.WAKES -> "разбудит ваш портал ${p.portal}"
            PortalWeek.Effect.STRENGTHENS -> "усилит ваш портал ${p.portal}"
            PortalWeek.Effect.OPENS -> "откроет портал ${p.portal} (${PORTAL_AREA.getValue(p.portal)})"
        }}"
        else "${PortalWeek.bodiesText(trace!!.bodies)}${if (trace.bodies.size > 1) " замкнут" else " замкнёт"} канал ${trace.channel.key}${if (trace.weak != null) " через вашу слабую точку ${trace.weak}" else if (trace.long) "" else ", слабая точка на одну ночь"}"
        // The date shown is the morning after the event's evening, formatted like "12 мар." for
        // the Russian locale.
        val night = PortalWeek.eveningOf(onset.start, zone)
        val date = night.plusDays(1).format(DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru")))
        // Long events get an open-ended phrase with an end time where one is known, instead of a
        // clock span.
        if (p != null && p.long || trace != null && trace.long) {
            // Долгое событие: говорим, с какой ночи и до какого момента оно держится.
            val e = onset.start
            // A portal ends when its planet leaves the gate. A closure ends at the earliest end
            // among its bodies, and the result is null when none is known.
            val endsAt = if (p != null) until(p.planet, p.gate, e) else trace!!.bodies.mapNotNull { (pl, g) -> until(pl, g, e) }.minOrNull()
            val open = if (night == today) "с сегодняшней ночи" else "с ночи на $date"
            return "$what — $open и надолго${PortalWeek.untilText(endsAt, e, zone)?.let { ", $it" } ?: ""}"
        }
        val day = if (night == today) "сегодня ночью" else "в ночь на $date"
        // A missing end falls back to the start time, so the span shows one time twice.
        return "$what — $day, с ${onset.start.atZone(zone).format(TIME)} до ${(onset.end ?: onset.start).atZone(zone).format(TIME)}"
    }

    /** Новые определения центров и закрытия разрывов, начавшиеся в [from, to). */
    fun onsets(natal: Chart, from: Instant, to: Instant, centers: Boolean = true, gaps: Boolean = true): List<Onset> {
        // A gap count of zero disables gap onsets, whether because of the toggle or because the
        // chart has no gaps.
        val gapCount = if (gaps) TransitWeek.gapCount(natal) else 0
        // The scan starts a minute before `from` and runs two days past `to`, so ends up to two
        // days out can be found. Ends beyond that stay null and read as "больше двух дней".
        val spans = TransitWeek.spans(natal, from.minusSeconds(60), to.plus(Duration.ofDays(2)))
        val out = mutableListOf<Onset>()
        // Span 0 serves only as the baseline for comparison; each later span is compared with the
        // one before it.
        for (i in 1 until spans.size) {
            val span = spans[i]
            // Relies on spans being ordered by start time.
            if (span.start >= to) break
            if (centers) {
                // Centers defined in this span but not in the previous one are the new
                // definitions.
                for (c in span.centers - spans[i - 1].centers) {
                    // The end is the start of the first later span without the center.
                    val end = spans.drop(i + 1).firstOrNull { c !in it.centers }?.start
                    out.add(Onset(c, span.start, end))
                }
            }
            // A gap onset is any rise in the number of bridged gaps, such as 1 → 2; it ends when
            // the count falls below this span's value.
            if (gapCount > 0 && span.bridged > spans[i - 1].bridged) {
                val end = spans.drop(i + 1).firstOrNull { it.bridged < span.bridged }?.start
                out.add(Onset(null, span.start, end, span.bridged, gapCount))
            }
        }
        return out.sortedWith(ORDER)
    }

    /** Новые окна центров и включения мотора пары, начавшиеся в [from, to). */
    fun pairOnsets(first: Definition, second: Definition, from: Instant, to: Instant): List<Onset> {
        // Same scan as `onsets`, applied to the shared spans of two definitions.
        val spans = PairTransitWeek.spans(first, second, from.minusSeconds(60), to.plus(Duration.ofDays(2)))
        val out = mutableListOf<Onset>()
        for (i in 1 until spans.size) {
            val span = spans[i]
            val prev = spans[i - 1]
            if (span.start >= to) break
            for (c in span.centers - prev.centers) {
                val end = spans.drop(i + 1).firstOrNull { c !in it.centers }?.start
                out.add(Onset(null, span.start, end, pair = PairNews(center = c)))
            }
            // Reports only the moment the motor turns on, and it ends at the first later span
            // without the motor.
            if (span.motor && !prev.motor) {
                val end = spans.drop(i + 1).firstOrNull { !it.motor }?.start
                out.add(Onset(null, span.start, end, pair = PairNews(motor = true)))
            }
        }
        return out.sortedWith(ORDER)
    }

    /** Смены лунных каналов, начавшиеся до [to]. */
    fun moonOnsets(natal: Chart, from: Instant, to: Instant): List<Onset> {
        // Uses a one-day margin, and the end comes from the span itself rather than from later
        // spans.
        val spans = MoonMonth.spans(natal, from.minusSeconds(60), to.plus(Duration.ofDays(1)))
        // Any change to a non-empty channel set counts, including when one channel set is replaced
        // by another.
        return (1 until spans.size).map { spans[it] to spans[it - 1] }
            .filter { (span, prev) -> span.start < to && span.channels.isNotEmpty() && span.channels != prev.channels }
            .map { (span, _) -> Onset(null, span.start, span.end, moon = span) }
    }

    /** Новые события сна в ночи, начавшиеся в [from, to). */
    fun dreamOnsets(dream: DreamChart, from: Instant, to: Instant, zone: ZoneId = ZoneId.systemDefault(), waking: Chart? = null): List<Onset> {
        // Starts from the evening before `from`'s date so the first night in range has a
        // predecessor to compare with.
        val nights = PortalWeek.week(dream, LocalDate.ofInstant(from, zone).minusDays(1), zone, waking = waking)
        return (1 until nights.size).flatMap { i ->
            val night = nights[i]
            // A night counts only if its start lies in [from, to); its events are those new
            // compared with the previous night.
            if (night.start >= from && night.start < to) fresh(nights[i - 1], night) else emptyList()
        }
    }

    /** События ночи, которых не было в предыдущую (усиления портала не считаются). */
    private fun fresh(before: PortalWeek.Night, night: PortalWeek.Night): List<Onset> {
        // A portal event is the same if planet, gate and portal match; a closure is the same if
        // its channel key matches.
        fun key(e: PortalWeek.Event) = Triple(e.planet, e.gate, e.portal)
        val seenEvents = before.events.mapTo(HashSet()) { key(it) }
        val seenChannels = before.closures.mapTo(HashSet()) { it.channel.key }
        // Strengthening events in the earlier night still count as seen, so they block a matching
        // event the next night.
        val events = night.events.filter { it.effect != PortalWeek.Effect.STRENGTHENS && key(it) !in seenEvents }
            .map { Onset(null, it.from, it.to, portal = it) }
        val closures = night.closures.filter { it.channel.key !in seenChannels }
            .map { Onset(null, it.from, it.to, closure = it) }
        return events + closures
    }

    /**
     * One type covers every event kind, told apart by which field is set: center, moon, portal or
     * closure, pair. With all of these null it is a gap onset that uses `bridged` and `gapCount`.
     * A null end means no end was found in the searched window.
     */
    class Onset(
        val center: Center?, val start: Instant, val end: Instant?,
        val bridged: Int = 0, val gapCount: Int = 0, val moon: MoonSpan? = null,
        val portal: PortalWeek.Event? = null, val closure: PortalWeek.Closure? = null,
        val pair: PairNews? = null,
        /** Событие уже прошедшей ночи сна (см. [dreamLastNight]). */
        val after: Boolean = false,
    ) {
        /** Событие карты сна: портал или замыкание канала. */
        val dream get() = portal != null || closure != null
    }

    /** Новость пары: окно центра, мотор или сдвиг связи. */
    class PairNews(
        val center: Center? = null, val bridged: Int = 0, val gapCount: Int = 0,
        val motor: Boolean = false, val shift: PairShift? = null,
    )

    /**
     * `kind` is one of "weather", "dream", "pair" or "season", matching the order of entries in
     * `today`.
     */
    class Today(val kind: String, val title: String, val lines: List<String>)

    /** По времени начала, затем: центр, луна, сон, пара. */
    private val ORDER = compareBy<Onset>({ it.start }, {
        // The tie-break rank for onsets with the same start: gaps -1, centers by ordinal, Moon
        // 100, dream 200, pair 300 + center ordinal, pair gaps 299, other pair news 350. For
        // example, a gap and a center starting together list the gap first.
        it.pair?.let { p -> 300 + (p.center?.ordinal ?: if (p.bridged > 0) -1 else 50) }
            ?: if (it.dream) 200 else it.moon?.let { 100 } ?: (it.center?.ordinal ?: -1)
    })

    private val KIND_WORD = mapOf(
        ConnectionKind.ELECTROMAGNETIC to "электромагнит",
        ConnectionKind.COMPROMISE to "компромисс",
        ConnectionKind.DOMINANCE to "доминирование",
        ConnectionKind.COMPANIONSHIP to "компаньонство",
    )

    /**
     * 24-hour clock, used for start and end times in every line.
     */
    private val TIME = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Looked up with `getValue` when a portal is named as opened.
     */
    private val PORTAL_AREA = mapOf(
        62 to "Поле Света",
        19 to "Царство Демонов",
        12 to "Земной план",
    )

    /** Одно сообщение на все события: заголовок и по строке на событие. */
    fun message(
        onsets: List<Onset>, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault(),
    ): Pair<String, List<String>> {
        val centers = onsets.mapNotNull { it.center }.distinct()
        // A gap onset is one that is not a center, Moon, dream or pair onset.
        val bridge = onsets.firstOrNull { it.center == null && it.moon == null && !it.dream && it.pair == null }
        val moon = onsets.count { it.moon != null }
        val portals = onsets.mapNotNull { it.portal?.portal }.distinct()
        // Title priority: gaps, centers, Moon, portals, then a dream title built from the dream
        // onsets alone.
        val head = when {
            bridge != null -> if (bridge.gapCount == 1) "Транзит закроет ваш разрыв"
                              else "Транзит закроет ваши разрывы"
            centers.size == 1 -> "${fullName(centers[0])} определится транзитом"
            centers.size > 1 -> "Транзиты определят центры: ${centers.size}"
            moon == 1 -> "Луна замкнёт канал"
            moon > 1 -> "Луна замкнёт каналы"
            portals.size == 1 -> "Ночью откроется портал сна ${portals[0]}"
            portals.size > 1 -> "Ночью откроются порталы сна"
            else -> dreamTitle(onsets.filter { it.dream }, null)
        }
        val today = LocalDate.ofInstant(now, zone)
        val lines = onsets.map { o ->
            val at = o.start.atZone(zone).toLocalDate()
            // Dates other than today or tomorrow are written like "12 мар." for the Russian
            // locale.
            val day = when (at) {
                today -> "сегодня"
                today.plusDays(1) -> "завтра"
                else -> o.start.atZone(zone).format(DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru")))
            }
            // Dream lines are written by `dreamLine`, using `PortalWeek.until` for the end of long
            // events.
            if (o.dream) dreamLine(o, today, zone, until = { p, g, from -> PortalWeek.until(p, g, from) })
            else {
                // Truncated to whole hours by `lengthText`; a null end gets a fixed wording.
                val length = o.end?.let { lengthText(Duration.between(o.start, it)) } ?: "больше двух дней"
                val moon = o.moon
                if (moon != null) {
                    // Channel keys are joined with ", ", the default separator.
                    val ch = moon.channels.joinToString { it.key }
                    "Луна: $ch — $day с ${o.start.atZone(zone).format(TIME)}, ${length}; вы — ${shortType(moon.type).lowercase()}"
                } else {
                    // For example, two of three gaps bridged gives "Закроются разрывы: 2 из 3".
                    val name = o.center?.let { fullName(it) }
                        ?: if (o.gapCount == 1) "Разрыв закроется" else "Закроются разрывы: ${o.bridged} из ${o.gapCount}"
                    "$name — $day с ${o.start.atZone(zone).format(TIME)}, ${length}"
                }
            }
        }
        return head to lines
    }

    /** Сообщение о транзитах пары; длинный список обрезается до [MAX_LINES] строк. */
    fun pairMessage(
        onsets: List<Onset>, firstName: String, secondName: String,
        now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault(),
    ): Pair<String, List<String>> {
        val news = onsets.mapNotNull { it.pair }
        // The throat is excluded from the count because it has its own title.
        val centers = news.mapNotNull { it.center }.filter { it != Center.THROAT }.distinct()
        val head = when {
            Center.THROAT in news.mapNotNull { it.center } -> "Небо даст вашей паре голос"
            centers.size == 1 -> "Небо закроет окно вашей пары"
            centers.size > 1 -> "Небо закроет окна вашей пары: ${centers.size}"
            else -> "У вашей пары появится действие"
        }
        val today = LocalDate.ofInstant(now, zone)
        // Only onsets with pair news produce lines; other onsets are ignored.
        val lines = onsets.filter { it.pair != null }.map { o ->
            val p = o.pair!!
            val at = o.start.atZone(zone).toLocalDate()
            val day = when (at) { today -> "сегодня"; today.plusDays(1) -> "завтра";
                else -> o.start.atZone(zone).format(DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru"))) }
            val length = o.end?.let { lengthText(Duration.between(o.start, it)) } ?: "больше двух дней"
            val name = when {
                p.center == Center.THROAT -> "Голос пары"
                // The center name starts lower-case so it reads as the continuation of the phrase.
                p.center != null -> "Окно пары: ${fullName(p.center).replaceFirstChar { it.lowercase() }}"
                p.bridged > 0 && p.gapCount > 1 -> "Разрывы пары: ${p.bridged} из ${p.gapCount}"
                p.bridged > 0 -> "Разрыв пары закроется"
                p.motor -> "Действие пары"
                else -> {
                    // The last branch expects shift news once center, gap and motor news are ruled
                    // out.
                    val shift = p.shift!!
                    // `firstName` or `secondName` is chosen according to which side `shiftWho`
                    // reports.
                    val who = shiftWho(shift) { if (it == Who.FIRST) firstName else secondName }
                    "${shift.key}: ${KIND_WORD.getValue(shift.before.kind)} → ${KIND_WORD.getValue(shift.after.kind)}, $who"
                }
            }
            "$name — $day с ${o.start.atZone(zone).format(TIME)}, $length"
        }
        // With 10 lines, 7 are kept plus "и ещё 3 …", 8 in total.
        return head to if (lines.size > MAX_LINES)
            lines.take(MAX_LINES - 1) + "и ещё ${lines.size - (MAX_LINES - 1)} — во вкладке «Транзиты» отношений"
        else lines
    }

    /** Полное название центра для текста уведомления. */
    fun fullName(c: Center): String = when (c) {
        // These two centers are named without the word "центр", and G gets a fixed name.
        Center.AJNA, Center.SOLAR_PLEXUS -> Names.of(c)
        Center.G -> "Центр Джи"
        else -> "${Names.of(c)} центр"
    }

    private fun lengthText(d: Duration): String {
        // Whole hours, rounded down: 30 minutes gives "меньше часа" and 50 hours gives "на 2 д 2
        // ч".
        val h = d.toHours()
        return when {
            h < 1 -> "меньше часа"
            h < 24 -> "на $h ч"
            else -> "на ${h / 24} д ${h % 24} ч"
        }
    }
}
