package hd.app.chart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.Activation
import hd.engine.Center
import hd.engine.Chart
import hd.engine.Julian
import hd.engine.Names
import hd.engine.Planet
import hd.engine.Side

import java.time.Duration
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prefix of every key that lunarStoryKey builds, and the name of the subject loaded at the top of
 * LunarStory for the story's own texts.
 */
const val LUNAR_STORY = "cycle.lunarstory"

/**
 * The Lunar Return as a written piece: opening, the month's lead,
 * mind and body blocks, where they meet, the rest and the closing.
 * Opens a week before the return and only for an unlocked account.
 */
@Composable
fun LunarStory(ctx: CycleContext) {
    // The return's Julian day is turned into an Instant and moved back seven fixed 24-hour days,
    // so the opening moment does not depend on any time zone.
    val opensAt = Julian.toInstant(ctx.jd).minus(Duration.ofDays(7))
    // The date check runs before the account check, so a locked account also sees the "opens
    // later" note until that moment.
    if (Instant.now().isBefore(opensAt)) {
        LunarLater(opensAt)
        return
    }
    if (!Account.unlocked) {
        LunarOffer()
        return
    }
    // Reached only after both early returns have been passed.
    TocAlwaysShown()
    // Both values are keyed on ctx, so they are computed again only when the context changes;
    // reading needs time.previous, which is why time is built first.
    val time = remember(ctx) { LunarStoryTime.of(ctx) }
    val reading = remember(ctx) { LunarStoryReading.of(ctx, time.previous) }
    val subject = rememberSubject(LUNAR_STORY)
    // The subject is chosen by the personality Sun's gate and the entry by LunarStoryKeys.mind;
    // the result is null when the subject has no such entry.
    val mindText = rememberSubject("cycle.axis.${reading.sunL.gate}")[LunarStoryKeys.mind(reading.sunL)]
    // Same lookup as the mind text, but driven by the design Sun.
    val bodyText = rememberSubject("cycle.axis.${reading.sunD.gate}")[LunarStoryKeys.body(reading.sunD)]
    val link = rememberSubject("cycle.lunarlink")
    // The profile entry is keyed by the two Sun lines, personality first.
    val linkText = link[LunarStoryKeys.profile(reading.sunL.line, reading.sunD.line)]

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(time.line, fontSize = 12.sp, color = Palette.textMuted, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 10.dp))

        // The month's stage, and the year's stage when there is one.
        val opening = listOfNotNull(
            subject[lunarStoryKey("when" to time.stage)],
            time.yearStage?.let { subject[lunarStoryKey("year" to it)] }
        ).joinToString(" ")
        // Both stage texts may be missing, which leaves an empty string; the padded block is then
        // skipped rather than drawn empty.
        if (opening.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.padding(bottom = 10.dp)) {
                Markup(time.fill(opening))
            }
        }

        // One short paragraph from the mind, body and profile texts.
        if (mindText != null && bodyText != null && linkText != null) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.padding(bottom = 10.dp)) {
                // The lead is built only when all three texts exist, since monthLead takes the
                // first paragraph of each.
                Markup(monthLead(mindText, bodyText, linkText))
            }
        }
        // No change line is shown when no channel left or arrived.
        if (reading.gone.isNotEmpty() || reading.came.isNotEmpty()) {
            Text(changeLine(reading), fontSize = 12.sp, color = Palette.textMuted, lineHeight = 16.sp, modifier = Modifier.padding(bottom = 10.dp))
        }

        HorizontalDivider(color = Palette.outline, modifier = Modifier.padding(bottom = 4.dp))

        // The opening article appears only if the subject has that part.
        subject[lunarStoryKey("part" to "opening")]?.let {
            JupiterArticle("cycle-lunarstory-opening", "Что это за месяц", time.fill(it))
        }

        JupiterBlock("cycle-lunarstory-mind", "Чем будет занят ум", color = Palette.side(Side.PERSONALITY)) {
            StoryFact("Солнце личности ${reading.sunL.gate}.${reading.sunL.line}")
            // The mind text's first paragraph already went into the month lead, so only the rest
            // is shown here.
            if (mindText != null) Markup(mindBody(mindText))
            // Personality planets from reading.main; StoryPlanets shows the new ones open and the
            // ones read last month as closed rows.
            val thinking = reading.main.filter { it.act.side == Side.PERSONALITY }
            StoryPlanets(null, thinking, ctx.natal)
            // Own-chart items and switched-on channels are split by side, so each appears in
            // exactly one of the two blocks.
            reading.mine.filter { it.side == Side.PERSONALITY }.forEach { StoryMine(it) }
            reading.charged.filter { it.side == Side.PERSONALITY }.forEach { StoryCharged(it) }
        }

        JupiterBlock("cycle-lunarstory-body", "Что идёт помимо вас", color = Palette.side(Side.DESIGN)) {
            StoryFact("Солнце дизайна ${reading.sunD.gate}.${reading.sunD.line} · Земля дизайна ${reading.earthD.gate}.${reading.earthD.line}")
            // As with the mind text, the first paragraph is left out because the lead shows it.
            if (bodyText != null) Markup(afterFirstParagraph(bodyText))
            val designPlanets = reading.main.filter { it.act.side == Side.DESIGN }
            // The design Moon comes first with no heading; the other design planets follow at the
            // end under their own heading.
            StoryPlanets(null, designPlanets.filter { it.act.planet == Planet.MOON }, ctx.natal)
            reading.mine.filter { it.side == Side.DESIGN }.forEach { StoryMine(it) }
            reading.charged.filter { it.side == Side.DESIGN }.forEach { StoryCharged(it) }
            StoryPlanets("Что ещё идёт без вашего участия", designPlanets.filter { it.act.planet != Planet.MOON }, ctx.natal)
        }

        JupiterBlock("cycle-lunarstory-meeting", "Где ум и тело встречаются") {
            StoryFact("Профиль месяца ${reading.sunL.line}/${reading.sunD.line}")
            if (linkText != null) Markup(afterFirstParagraph(linkText))
            // With no meeting channels, a generic "none" text takes their place.
            if (reading.meetings.isEmpty()) link["cycle.lunarlink part=none view=full"]?.let { Markup(it) }
            reading.meetings.forEach { hit ->
                StoryFact("Канал ${hit.key} · ${hit.who}")
                // Each meeting gets its fact line, then its text if one exists.
                link[LunarStoryKeys.meeting(hit)]?.let { Markup(it) }
            }
        }

        // Everything else the month touches, grouped in StoryRest.
        JupiterBlock("cycle-lunarstory-rest", "Что ещё может прозвучать") {
            StoryRest(ctx, reading)
        }

        // The own-chart text is shown only inside the closing block, so it is dropped whenever the
        // closing text is missing.
        val own = subject[LunarStoryKeys.own(ctx.natal)]
        subject[lunarStoryKey("part" to "closing")]?.let { closing ->
            JupiterBlock("cycle-lunarstory-closing", "Что взять с этого месяца") {
                own?.let { Markup(time.fill(it)) }
                Markup(time.fill(closing))
            }
        }
        // Uses the lunar cycle's intro text; CycleAbout works out the subject name from this key.
        CycleAbout(ctx, "cycle.lunar part=intro view=full")
    }
}

/** Key in the lunar story subject: facets sorted by name, then the full view. */
fun lunarStoryKey(vararg facets: Pair<String, String>): String =
    LUNAR_STORY + facets.sortedBy { it.first }.joinToString("") { " ${it.first}=${it.second}" } + " view=full"

/**
 * The text before the first blank line; with no blank line it is the whole trimmed text. For
 * "A\n\nB\n\nC" the result is "A".
 */
private fun firstParagraph(text: String) = text.trim().substringBefore("\n\n").trim()

/**
 * The complement of firstParagraph: "A\n\nB\n\nC" gives "B\n\nC", and a text with no blank line
 * gives "".
 */
fun afterFirstParagraph(text: String) = text.trim().substringAfter("\n\n", "").trim()

/** The axis text after its first paragraph, without the lead-in "в нём". */
fun mindBody(text: String) =
    afterFirstParagraph(text)
        .replaceFirst("Светит в нём ", "Светит ")
        .replaceFirst("Светят в нём ", "Светят ")

/** The month in one breath: mind, body, profile. */
fun monthLead(mind: String, body: String, profile: String): String {
    // Only the first " в этом месяце" in the body paragraph is removed, so the sentence reads on
    // from the mind paragraph.
    val moves = firstParagraph(body).replaceFirst(" в этом месяце", "")
    // removePrefix changes nothing unless the text starts with this prefix.
    val theme = firstParagraph(profile).removePrefix("В этом месяце ")
    // With the prefix gone the theme would start in lower case, so its first letter is raised: "В
    // этом месяце связь…" becomes "Связь…".
    val capped = theme.replaceFirstChar { it.uppercase() }
    // The order is mind, body, profile, joined by single spaces into one paragraph.
    return listOf(firstParagraph(mind), moves, capped).joinToString(" ")
}

/**
 * A channel with no catalogue entry is shown by its raw key.
 */
private fun changeLine(r: LunarStoryReading) =
    changeLine(r.gone, r.came) { Content.channel(it)?.name ?: it }

/** Which channels left since last month, and which came. */
fun changeLine(gone: List<String>, came: List<String>, name: (String) -> String): String {
    // The singular form is used only for exactly one key; two or more keys are comma-joined under
    // the plural form.
    fun said(one: String, many: String, keys: List<String>) =
        if (keys.size == 1) "$one канал ${name(keys[0])}"
        else "$many каналы ${keys.joinToString(", ", transform = name)}"

    // Null when nothing left, so this sentence drops out.
    val left = gone.takeIf { it.isNotEmpty() }?.let { "С прошлого месяца ${said("ушёл", "ушли", it)}." }
    val arrived = came.takeIf { it.isNotEmpty() }?.let {
        // When nothing left, the arrivals carry the "С прошлого месяца" lead themselves; otherwise
        // they follow as a capitalised second sentence. For gone [a] and came [b, c] the result is
        // "С прошлого месяца ушёл канал A. Пришли каналы B, C."
        if (left == null) "С прошлого месяца ${said("пришёл", "пришли", it)}."
        else "${said("Пришёл", "Пришли", it)}."
    }
    // Both lists empty give an empty string; the caller avoids that case by checking the lists
    // first.
    return listOfNotNull(left, arrived).joinToString(" ")
}

@Composable
internal fun StoryFact(text: String) {
    Text(text, fontSize = 12.sp, color = Palette.textMuted, lineHeight = 16.sp)
}

@Composable
private fun StoryPart(text: String) {
    // Part heading, one size above StoryItem, with top padding to separate it from the content
    // above.
    Text(
        text,
        fontSize = 15.sp,
        color = Palette.text,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 10.dp)
    )
}

/** A finer heading inside a part — one notch under [StoryPart]. */
@Composable
private fun StoryItem(text: String) {
    Text(
        text,
        fontSize = 14.sp,
        color = Palette.text,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 4.dp)
    )
}

/** A disclosed row: heading + fact, whole row opens the body. */
@Composable
private fun StoryRow(
    blockKey: String,
    heading: String,
    fact: String,
    body: @Composable () -> Unit
) {
    // tocHead, keyed by blockKey, supplies the anchor modifier, the open flag and the toggle that
    // the row uses.
    val state = tocHead(blockKey, heading)
    Column(Modifier.fillMaxWidth()) {
        // The whole row is the click target, not just the icon.
        Row(
            Modifier
                .fillMaxWidth()
                .then(state.anchor)
                .clickable(onClick = { state.toggle() })
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the text take the free width and pushes the icon to the row's end.
            Column(Modifier.weight(1f)) {
                Text(heading, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Palette.text)
                StoryFact(fact)
            }
            // The icon only mirrors the open state and has no content description.
            Icon(
                if (state.open) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                null,
                Modifier.size(18.dp),
                tint = Palette.text
            )
        }
        // The body is composed only while the row is open.
        if (state.open) TocBody(state) {
            Column(Modifier.padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                body()
            }
        }
    }
}

@Composable
internal fun StoryMine(item: StoryMineItem) {
    val book = rememberSubject("cycle.mine")
    val mineItem = item.item
    // Transit activations carry a side suffix, and natal ones are marked "у вас"; all are joined
    // with " · " into one origin line.
    val cross = mineItem.cross.map { "${sideName(it)} ${it.gate}.${it.line}" }
    val natal = mineItem.natal.map { "у вас ${Names.of(it.planet)} ${it.gate}.${it.line}" }
    val origin = (cross + natal).joinToString(" · ")
    // The heading and fact appear only when the "cycle.mine" book has text for the item, so an
    // item with no text leaves no trace.
    when (mineItem.kind) {
        MineKind.CHANNEL -> {
            book[LunarStoryKeys.mine(mineItem)]?.let { text ->
                StoryPart("Месяц достроил ваш канал")
                // The channel key is built as "a-b" from the channel's two ends.
                val key = "${mineItem.channel!!.a}-${mineItem.channel!!.b}"
                val name = Content.channel(key)?.name ?: key
                StoryFact("$name · $origin")
                Markup(text)
            }
        }
        MineKind.OWN -> {
            book[LunarStoryKeys.mine(mineItem)]?.let { text ->
                StoryPart("Это ваши постоянные ворота")
                StoryFact(origin)
                Markup(text)
            }
        }
        // lines are shown by LunarMineRows in StoryRest
        MineKind.LINE -> {}
    }
}

/** A channel the month switched on, with its trigger and long-transit texts. */
@Composable
internal fun StoryCharged(charge: StoryCharge) {
    val book = rememberSubject("cycle.long")
    // Nothing is drawn when the charge has no channel key or the book has no text for it.
    val key = charge.item.key ?: return
    val channelText = book[LunarStoryKeys.longChannel(key)] ?: return
    StoryPart("Что включилось")
    val name = Content.channel(key)?.name ?: key
    val from = charge.cross.map { "${sideName(it)} ${it.gate}.${it.line}" }
    val gates = charge.item.acts.map { "${Names.of(it.planet)} ${it.gate}.${it.line}" }
    // The fact reads channel name, then the transit gates, then the activations that completed it.
    StoryFact((listOf(name) + gates + from).joinToString(" · "))
    // The shared trigger text, if present, comes before the channel's own text.
    book["cycle.long kind=trigger view=full"]?.let { Markup(it) }
    Markup(channelText)
}

/**
 * A design activation gets the " дизайна" suffix, while a personality one is the bare planet name.
 */
private fun sideName(a: Activation) =
    Names.of(a.planet) + if (a.side == Side.DESIGN) " дизайна" else ""

/**
 * Centres the month makes stronger than usual. Slow runs are computed off
 * the main thread and shown in the fact line and, for closed rows, as a note.
 */
@Composable
internal fun StoryCenters(ctx: CycleContext, reading: LunarStoryReading) {
    // Only centres in the SLOW month state get a run.
    val slow = reading.centers.filter { it.month.state == MonthState.SLOW }.map { it.month.center }
    // The map starts empty and is filled from a background dispatcher; until then the facts are
    // built with no run, and the map is computed again when ctx changes.
    val runs by produceState(emptyMap<Center, SlowRun>(), ctx) {
        value = withContext(Dispatchers.Default) { lunarStoryCentersRunsOrEmpty(ctx, slow) }
    }
    val book = rememberSubject("cycle.lunarcenter")
    // Only centres with a mood text count; when there are none, the part heading is not shown
    // either.
    val active = reading.centers.filter { centerMood(book, it) != null }
    if (active.isEmpty()) return
    StoryPart("Что будет ощущаться сильнее обычного")
    // Open centres are shown in full, and closed ones follow as disclosed rows.
    active.filter { it.open }.forEach { sr ->
        StoryItem(Names.of(sr.month.center))
        StoryFact(centerFact(sr.month, runs[sr.month.center]))
        centerMood(book, sr)?.let { Markup(it) }
    }
    // A closed centre read last month is marked "как в прошлом месяце" in its fact.
    active.filter { !it.open }.forEach { sr ->
        val fact = centerFact(sr.month, runs[sr.month.center]) +
            if (sr.read) " · как в прошлом месяце" else ""
        StoryRow("cycle-lunarstory-center-${sr.month.center}", Names.of(sr.month.center), fact) {
            val slowForm = runs[sr.month.center]
            // The muted slow note needs both a computed run and the SLOW state.
            if (slowForm != null && sr.month.state == MonthState.SLOW)
                slowNote(book, slowForm)?.let { Markup(it, color = Palette.textMuted) }
            centerMood(book, sr)?.let { Markup(it) }
        }
    }
}

private fun centerMood(book: Map<String, String>, sr: StoryCenter) =
    book[LunarStoryKeys.center(sr)]

/**
 * Moon, Mercury, Venus and Mars have their own titles; every other planet shares the last one.
 */
private fun planetTitle(planet: Planet) = when (planet) {
    Planet.MOON -> "Что вас будет двигать"
    Planet.MERCURY -> "О чём хочется говорить и думать"
    Planet.VENUS -> "Что кажется правильным"
    Planet.MARS -> "Куда рвётся энергия"
    else -> "Где становится больше"
}

/**
 * The fact under each planet: where it is, how it relates to your
 * gates, its fixing marks, and whether it repeats last month.
 */
private fun planetFact(p: StoryPlanet, natal: Chart): String = buildList {
    val a = p.act
    // The side word is "дизайна" for design, and "личности" for every other side.
    add("${Names.of(a.planet)} ${if (a.side == Side.DESIGN) "дизайна" else "личности"} ${a.gate}.${a.line}")
    // The "к вашим воротам" and "в ваших воротах" marks exclude each other: the first only when
    // the planet's gate is not one of your active gates.
    if (p.reading.mine.isNotEmpty() && a.gate !in natal.definition.activeGates)
        add("к вашим воротам ${p.reading.mine.joinToString(", ")}")
    if (a.gate in natal.definition.activeGates) add("в ваших воротах")
    // fixMark may add no items, one or several.
    addAll(fixMark(natal, a, p.fix))
    if (p.read) add("как в прошлом месяце")
}.joinToString(" · ")

/**
 * A group of planets: new ones shown open, ones already read last month
 * as closed disclosed rows below.
 */
@Composable
internal fun StoryPlanets(heading: String?, planets: List<StoryPlanet>, chart: Chart) {
    // An empty group draws nothing, including its heading.
    if (planets.isEmpty()) return
    heading?.let { StoryPart(it) }
    // Unread planets come first, open; read ones follow as closed rows.
    planets.filter { !it.read }.forEach { p ->
        StoryItem(planetTitle(p.act.planet))
        StoryFact(planetFact(p, chart))
        StoryPlanetBody(p)
    }
    // The row key combines planet and side, so the same planet from both sides keeps separate open
    // states.
    planets.filter { it.read }.forEach { p ->
        StoryRow("cycle-lunarstory-${p.act.planet}-${p.act.side}", planetTitle(p.act.planet), planetFact(p, chart)) {
            StoryPlanetBody(p)
        }
    }
}

/** Theme + lessons + edge — everything that opens when you do. */
@Composable
private fun StoryPlanetBody(planet: StoryPlanet) {
    val act = planet.act
    val lessons = rememberSubject("gate.${act.gate}")
    val edge = rememberSubject("gate.${act.gate}.${act.line}")
    // Each channel key puts the smaller gate first: gate 34 with 20 gives "20-34". Channels with
    // no lesson text are dropped.
    val taught = planet.reading.program.mapNotNull { other ->
        val first = minOf(act.gate, other)
        val second = maxOf(act.gate, other)
        val key = "$first-$second"
        val channelText = rememberSubject("channel.$key")["channel.$key cycle=dom view=full"]?.let { key to it }
        if (channelText != null) channelText else null
    }
    // the gate's own theme only when no channel lesson applies
    if (planet.theme && taught.isEmpty()) lessons[LunarStoryKeys.gate(act.gate)]?.let { Markup(it) }
    // Each channel lesson is shown under its channel name, or its raw key when no name exists.
    taught.forEach { (key, note) ->
        StoryFact("${Content.channel(key)?.name ?: key}: чему учит")
        Markup(note)
    }
    // The line text is shown whether or not a lesson was found.
    edge[LunarStoryKeys.line(act.gate, act.line)]?.let { Markup(it) }
    // The accent is drawn only for a fixed planet.
    if (planet.fix.isFixed) FixAccent(act, planet.fix)
}

/**
 * Everything the month brings besides the mind and body blocks, grouped
 * by where it lands: personality planets, design planets, long transits
 * and your lines.
 */
@Composable
private fun StoryRest(ctx: CycleContext, reading: LunarStoryReading) {
    // remaining personality planets
    storyRestRows(reading, Side.PERSONALITY).takeIf { it.isNotEmpty() }?.let { mind ->
        StoryPart("На уме")
        // These rows use the same key scheme as StoryPlanets, so one planet and side share one
        // open state.
        mind.forEach { p ->
            StoryRow("cycle-lunarstory-${p.act.planet}-${p.act.side}", planetTitle(p.act.planet), planetFact(p, ctx.natal)) {
                StoryPlanetBody(p)
            }
        }
    }
    storyRestRows(reading, Side.DESIGN).takeIf { it.isNotEmpty() }?.let { body ->
        StoryPart("Помимо ума")
        body.forEach { p ->
            StoryRow("cycle-lunarstory-${p.act.planet}-${p.act.side}", planetTitle(p.act.planet), planetFact(p, ctx.natal)) {
                StoryPlanetBody(p)
            }
        }
    }
    // transits that last longer than the month
    reading.long.takeIf { it.isNotEmpty() }?.let { long ->
        StoryPart("Что тянется дольше месяца")
        // Long transits receive the reading's fix data together with the context.
        LunarLongRows(ctx, long, reading.fix)
    }
    // your lines the month highlights
    reading.lines.takeIf { it.isNotEmpty() }?.let { lines ->
        StoryPart("Ваши линии, которые подсвечивает месяц")
        // Lines of kind LINE are drawn here, which is why StoryMine skips them.
        LunarMineRows(ctx, lines)
    }
}

/**
 * The reading's remaining planets, filtered to one side with their order kept.
 */
private fun storyRestRows(reading: LunarStoryReading, side: Side) =
    reading.rest.filter { it.act.side == side }

@Composable
private fun LunarLater(opensAt: Instant) {
    // The opening moment is shown in the device's default time zone, using the shared date format.
    Text("Разбор этого месяца откроется ${opensAt.atZone(java.time.ZoneId.systemDefault()).format(hd.app.screens.Formats.date)} — за неделю до возврата Луны.",
        color = Palette.textMuted, fontSize = 13.sp, lineHeight = 19.sp)
}

@Composable
private fun LunarOffer() {
    Text("Разбор лунного месяца — в подписке, по карте, на которую она оформлена.",
        Modifier.padding(top = 6.dp),
        color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
}

/** Текст о самом цикле по ключу [key], если он есть. */
@Composable
private fun CycleAbout(ctx: CycleContext, key: String) {
    // The subject name is the key up to its first space: "cycle.lunar part=intro view=full" loads
    // "cycle.lunar". Nothing is shown when the text is absent.
    rememberSubject(key.substringBefore(' '))[key]?.let {
        // The block id is built from the cycle kind in lower case.
        JupiterArticle("cycle-${ctx.kind.name.lowercase()}-about", "Что это за цикл", it)
    }
}
