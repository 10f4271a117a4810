/*
 * Builds the deeper sections of a channel's weather card and the text keys they look up.
 * ChannelDepth draws one section, chosen by CardSection, and reads its texts through
 * rememberSubject(CARD_SUBJECT) with the key builders above it. Fixing and loudness runs are
 * computed over the given windows, cached with remember, and then filtered to runs that have not
 * ended. Section and FixLine handle the layout, and loudLines turns loudness runs into schedule
 * lines through transitWhen and transitRange. A section draws nothing when its data or its text is
 * missing.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.ChannelLink
import hd.app.data.Content
import hd.app.data.GateSide
import hd.app.data.LinkKind
import hd.app.data.LoudRun
import hd.app.data.Loudness
import hd.app.data.SkyFixing
import hd.app.data.SkyLines
import hd.app.data.WeatherTerm
import hd.app.data.individual
import hd.app.data.loudness
import hd.app.data.ownIndividual
import hd.app.data.fixTerm
import hd.app.data.skyFixings
import hd.app.theme.Palette
import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.Chart
import hd.engine.FixingKind
import hd.engine.Names
import java.time.Instant
import java.time.ZoneId

/** Subject текстов карточки погоды. */
const val CARD_SUBJECT = "type.transits-card"

/** Subject текстов моста в транзитный раздел. */
const val BRIDGE_SUBJECT = "type.transits-bridge"

/** Сколько отрезков громкости показывать списком. */
private const val LOUD_LINES = 6

/**
 * EXALTATION maps to "exaltation" and every other kind to "detriment"; fixKey and FixLine's server
 * key both use this, so the two key sets stay aligned.
 */
private fun fixId(kind: FixingKind) =
    if (kind == FixingKind.EXALTATION) "exaltation" else "detriment"

/** Ключ текста погоды: предмет и фасеты, по канону [textKey]. */
fun weatherKey(subject: String, facets: List<String>) = textKey(subject, *facets.toTypedArray())

// Ключи текстов карточки.
fun loudKey(loud: Loudness, side: GateSide) =
    weatherKey(CARD_SUBJECT, listOf("loud=${loud.id}", "side=${side.id}"))

fun whoKey(side: GateSide) = weatherKey(CARD_SUBJECT, listOf("who=${side.id}"))

/**
 * Each flag becomes "defined" or "open"; for example, own individual true with an open solar
 * plexus gives the facets "chem=defined" and "emotional=open".
 */
fun chemKey(ownIndividual: Boolean, emotional: Boolean) = weatherKey(
    CARD_SUBJECT,
    listOf(
        "chem=" + (if (ownIndividual) "defined" else "open"),
        "emotional=" + if (emotional) "defined" else "open",
    ),
)

fun fixKey(kind: FixingKind, term: String) =
    weatherKey(CARD_SUBJECT, listOf("fix=${fixId(kind)}", "dur=$term"))

/** Ключ текста моста: вид текста и id длительности окна. */
fun bridgeKey(kind: String, term: WeatherTerm) =
    weatherKey(BRIDGE_SUBJECT, listOf("kind=$kind", "dur=${term.id}"))

/**
 * Facets go in the order dur, then phase, while bridgeKey passes kind before dur.
 */
fun bridgePhaseKey(term: WeatherTerm, phase: String) =
    weatherKey(BRIDGE_SUBJECT, listOf("dur=${term.id}", "phase=$phase"))

/**
 * The when is exhaustive over Loudness, so a new Loudness value needs a word here before this
 * compiles.
 */
private fun loudWord(loud: Loudness): String = when (loud) {
    Loudness.RESONANCE -> "тихо"
    Loudness.HARMONY -> "заметно"
    Loudness.DISSONANCE -> "громко"
}

// Строки смены громкости по отрезкам; пусто, если громкость не меняется.
private fun loudLines(
    runs: List<LoudRun>, now: Instant, zone: ZoneId, from: Instant, to: Instant,
): List<String> {
    // If every run has the same loudness, for example all HARMONY, the section gets no list and
    // shows only its heading and body.
    if (runs.map { it.loudness }.distinct().size < 2) return emptyList()
    val lines = runs.take(LOUD_LINES).map { run ->
        val word = loudWord(run.loudness)
        // A run that has already started is phrased from now until its end; a run reaching the end
        // of the range gets the open-ended phrase instead of a time.
        if (now >= run.start) "сейчас $word, до " +
            if (run.end >= to) "конца недели и дальше" else transitWhen(run.end, now, zone)
        else "$word — " + transitRange(run.start, run.end, now, zone, from, to)
    }
    // With 8 runs, the first 6 become lines and one trailing note is added.
    return if (runs.size > LOUD_LINES) lines + "и дальше так же меняется" else lines
}

/** Один раздел углублённой карточки канала; без данных или текста ничего не рисует. */
@Composable
fun ChannelDepth(
    key: String, link: ChannelLink, chart: Chart,
    windows: List<Pair<Instant, Instant>>, lines: SkyLines?,
    now: Instant, zone: ZoneId, from: Instant, to: Instant,
    part: CardSection,
) {
    val map = rememberSubject(CARD_SUBJECT)
    // first throws if no channel has this key, so key must belong to CHANNELS.
    val def = remember(key) { CHANNELS.first { it.key == key } }
    val side = link.side
    when (part) {
        // The who text exists only when the link has a side and is not a dominance link; otherwise
        // nothing is drawn.
        CardSection.WHO -> if (side != null && link.kind != LinkKind.DOMINANCE)
            map[whoKey(side)]?.let { Section("Кто приносил это раньше", emptyList(), it) }
        // The chem text is keyed on whether the chart's own individual circuitry and its solar
        // plexus are defined.
        CardSection.CHEM -> if (individual(def))
            map[chemKey(ownIndividual(chart), chart.definition.isDefined(Center.SOLAR_PLEXUS))]
                ?.let { Section("Если грусть или подъём без причины", emptyList(), it) }
        CardSection.FIX -> if (lines != null) {
            // The runs are cached per key, link, windows and lines, but the end > now filter sits
            // outside remember, so it is re-applied with the current now on each recomposition.
            val fixings = remember(key, link, windows, lines) {
                windows.flatMap { (s, e) -> skyFixings(chart, def, link, s, e, lines) }
            }.filter { it.end > now }
            // This return exits ChannelDepth entirely, so the heading is not drawn either.
            if (fixings.isEmpty()) return
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Ваша линия под небом", color = Palette.text, fontSize = CARD_HEAD, fontWeight = FontWeight.SemiBold)
                fixings.forEach { FixLine(it, now, zone, from, to) }
                // Один текст на каждую пару вид фиксации - длительность.
                fixings.map { it.kind to fixTerm(it.planet) }.distinct().forEach { (kind, term) ->
                    map[fixKey(kind, term)]?.let { Markup(it) }
                }
            }
        }
        CardSection.LOUD -> if (lines != null && side != null && link.kind != LinkKind.DOMINANCE) {
            val future = remember(key, link, windows, lines) {
                windows.flatMap { (s, e) -> loudness(chart, def, link, s, e, lines) }
            }.filter { it.end > now }
            if (future.isEmpty()) return
            // The run already in progress sets the word; if none has started, the upcoming run
            // with the highest Loudness ordinal is used.
            val current = future.firstOrNull { now >= it.start }
            val word = current?.loudness ?: future.maxBy { it.loudness.ordinal }.loudness
            // Нет текста - нет и блока.
            val body = map[loudKey(word, side)] ?: return
            Section("Насколько громко", loudLines(future, now, zone, from, to), body)
        }
    }
}

/**
 * Lays out a heading, an optional muted list drawn only when items is non-empty, and the body as
 * markup.
 */
@Composable
private fun Section(heading: String, items: List<String>, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(heading, color = Palette.text, fontSize = CARD_HEAD, fontWeight = FontWeight.SemiBold)
        if (items.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.Top) {
                items.forEach { Text(it, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp) }
            }
        }
        Markup(body)
    }
}

/** Размер заголовков карточки. */
val CARD_HEAD = 14.sp

/** Строка фиксации линии под небом и то, как долго она продлится. */
@Composable
private fun FixLine(f: SkyFixing, now: Instant, zone: ZoneId, from: Instant, to: Instant) {
    // The gate-line key serves both as the text subject and as the prefix of the title and fixing
    // keys below.
    val k = "gate.${f.gate}.${f.line}"
    val map = rememberSubject(k)
    val exaltation = f.kind == FixingKind.EXALTATION
    // Серверный текст, иначе встроенный контент.
    val shortTitle = map["$k part=title view=short"] ?: Content.line(f.gate, f.line)?.title
    val flow = map["$k fixing=${fixId(f.kind)} view=short"]
        ?: if (exaltation) Content.exaltation(f.gate, f.line) else Content.detriment(f.gate, f.line)
    val mark = if (exaltation) "▲" else "▽"
    Text(
        buildString {
            append("$mark ${f.gate}.${f.line}")
            if (shortTitle != null) append(" $shortTitle")
            if (flow != null) append(" · $flow")
        },
        color = Palette.text, fontSize = 12.sp, lineHeight = 16.sp,
    )
    // A non-short fixing that lasts past the range gets a duration word: "season" terms get the
    // season phrase, others the long one. Otherwise the line shows now-until if the fixing has
    // started, or a time range if it has not.
    val term = fixTerm(f.planet)
    val span = when {
        term != "short" && f.end >= to ->
            if (term == "season") "на сезон" else "надолго"
        now >= f.start ->
            "сейчас, до " + if (f.end >= to) "конца недели и дальше" else transitWhen(f.end, now, zone)
        else -> transitRange(f.start, f.end, now, zone, from, to)
    }
    Text("Небо: ${Names.of(f.planet)} · $span", color = Palette.textMuted, fontSize = 11.sp, lineHeight = 15.sp)
}
