/*
 * Renders two subscriber-only reading tabs, one for the design side and one for the personality
 * side of a chart, plus a Sun and Earth pager and a per-planet gate view. Each tab derives a
 * ToneChain and NodeChain from the chart with remember and computes a ToneEdge off the main thread
 * through produceState. It looks up one text block through rememberSubject and wraps it in Chain,
 * whose optional parts decide which sections appear and in what order. SunEarthPage reuses
 * PlanetGate for the Sun and Earth rows and shows the matching chain tab as its last page.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.Content
import hd.app.data.LifePhases
import hd.app.data.NodeChain
import hd.app.data.PhsTexts
import hd.app.data.RaveTexts
import hd.app.data.ToneChain
import hd.app.data.ToneEdge
import hd.app.data.ToneStream
import hd.app.data.youngerThan30
import hd.app.data.environmentOnTop
import hd.app.data.REGIME_NAMES
import hd.app.data.BODY_SENSES
import hd.app.data.MOTIVATION_NAMES
import hd.app.data.MIND_SENSES
import hd.app.data.VIEW_NAMES
import hd.app.data.PLACE_NAMES
import hd.app.data.toneFrequency
import hd.app.data.strategyTitle
import hd.app.screens.TabPager
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.GATE_CENTER
import hd.engine.HdType
import hd.engine.Names
import hd.engine.Planet
import hd.engine.Side

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val GAP = "\n\n"
/**
 * Matches a paragraph break: two newlines with only whitespace between them, so a blank line
 * holding spaces or tabs still separates paragraphs.
 */
internal val PARAGRAPH = Regex("\\n\\s*\\n")


/**
 * SunEarthPage compares its own literal against this constant to pick PhsTab, so the two strings
 * must stay identical.
 */
const val PHS_TAB = "Здоровье Формы"

const val RAVE_TAB = "Психология личности"

/**
 * Uses the design side only. The ToneEdge starts as null and is filled once phsToneEdge finishes
 * on Dispatchers.Default, so the edge note can appear after the first frame. The computation
 * restarts whenever the chart changes.
 */
@Composable
fun PhsTab(view: ChartView, subscribed: Boolean = Account.unlocked) {
    val chart = view.chart
    val chain = remember(chart) { ToneChain.of(chart, Side.DESIGN) }
    val place = remember(chart) { NodeChain.of(chart, Side.DESIGN) }
    val edgePhs by produceState<ToneEdge?>(null, chart) {
        value = withContext(Dispatchers.Default) { phsToneEdge(chart) }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Lead("Как ваше тело узнаёт, что ему подходит, как ему легче питаться и где легче жить. " +
                "Это не диета и не лечение — только то, за чем можно наблюдать у себя: " +
                "пробуйте по одному, неделями, и сверяйте, что меняется. " +
                "Видно это, когда решения принимает тело — по вашей стратегии и авторитету.")
        // return@Column leaves only the Column content, so the lead text still shows above the
        // subscriber prompt and no texts are looked up.
        if (!subscribed) {
            ForSubscribers("Здоровье Формы")
            return@Column
        }

        // PhsTexts.chain chooses both the subject to load and the key inside it; each nullable
        // field of the resulting Chain gates one section below.
        val chainKey = PhsTexts.chain(chain)
        val words = Chain(rememberSubject(chainKey.subject)[chainKey.key])

        words.essence?.let { Markup(it) }
        // Shown only once the edge has been computed and reports near; it stays hidden while the
        // value is still null.
        edgePhs?.takeIf { it.near }?.EdgeNote("тела", "по жизни")

        words.sense?.let { sense ->
            Section("Как ваше тело узнаёт, что ему подходит", "phs",
                    flat = false) {
                Markup(sense)
                TextPart("Рядом с кем это точнее", PhsTexts.stream(chain.stream))
                if (words.parted) Ask(PhsTexts.stream(chain.stream))
            }
        }

        words.middle?.let {
            Section("Как вам легче питаться", "phs", flat = false) {
                Markup(it)
            }
        }

        words.surface?.let {
            Section("Какими видят ваше тело", "phs", flat = false) {
                Markup(it)
            }
        }

        words.bridge?.let {
            Section("Как одно переходит в другое", "phs", flat = false) {
                Markup(it)
            }
        }

        // The authority section is drawn exactly once: here when words.deep is set, otherwise
        // after the place section further down.
        if (words.deep) {
            Section("Как тело подсказывает решение", "phs", flat = false) {
                Texted(PhsTexts.authority(chart, chain))
            }
        }

        words.rest?.let {
            Section("Когда всё на месте — и когда сбивается", "phs",
                    flat = false) {
                Markup(it)
                words.ask?.let { ask -> Markup(ask) }
            }
        }

        words.blind?.let { blind ->
            Section("Чего ум не замечает за телом", "phs", flat = false) {
                Markup(blind)
            }
        }

        Section("Где вам легче жить", "phs", flat = false) {
            if (youngerThan30(chart)) AgeNote()
            Texted(PhsTexts.place(place))
        }

        if (!words.deep) {
            Section("Как тело подсказывает решение", "phs", flat = false) {
                Texted(PhsTexts.authority(chart, chain))
            }
        }

        Section("Как это устроено", "phs", flat = false) {
            Texted(PhsTexts.how)
            words.links?.let {
                Sub("Как у вас сходятся слои")
                Markup(it)
            }
            Sub("Ваш расклад")
            // listOfNotNull drops the environment rung unless environmentOnTop holds, so the
            // ladder has four or five rungs. getValue throws NoSuchElementException if chain.color
            // or chain.tone is missing from its map.
            Ladder(listOfNotNull(
                ("среда" to placeTitle(place)).takeIf { environmentOnTop(chart) },
                "решение" to decision(chart),
                "тело" to lineBody(chain.line),
                "режим" to "${REGIME_NAMES.getValue(chain.color)}, ${chain.fixing}",
                "сенсор" to "${BODY_SENSES.getValue(chain.tone)} · ${toneFrequency(chain.tone)}",
            ))
            Fact("Солнце дизайна", sunFact(chain))
            Fact("Среда — узлы дизайна", placeTitle(place))
            Stream(chain)
        }
    }
}


/**
 * Mirrors PhsTab for the personality side. It adds a sight NodeChain, a transfer line and an
 * optional transitional section, and words.deep swaps the positions of the view and authority
 * sections.
 */
@Composable
fun RaveTab(view: ChartView, subscribed: Boolean = Account.unlocked) {
    val chart = view.chart
    val chain = remember(chart) { ToneChain.of(chart, Side.PERSONALITY) }
    val sight = remember(chart) { NodeChain.of(chart, Side.PERSONALITY) }
    val edgeRave by produceState<ToneEdge?>(null, chart) {
        value = withContext(Dispatchers.Default) { raveToneEdge(chart) }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Lead("Как ваш ум воспринимает мир, что им движет, куда он смотрит и что уводит " +
                "его от своего. Ум здесь не решает — он видит, понимает и объясняет, а решает тело. " +
                "Узнать себя проще всего по собственным словам: прислушайтесь, " +
                "чем вы объясняете свои поступки.")
        if (!subscribed) {
            ForSubscribers("Психология личности")
            return@Column
        }

        val chainKey = RaveTexts.chain(chain)
        val words = Chain(rememberSubject(chainKey.subject)[chainKey.key])

        words.essence?.let { Markup(it) }
        edgeRave?.takeIf { it.near }?.EdgeNote("ума", "по тому, как думаете на самом деле")

        words.sense?.let { sense ->
            Section("Как ваш ум воспринимает мир", "rp", flat = false) {
                Markup(sense)
                TextPart("С кем ум договаривается", RaveTexts.stream(chain.stream))
                if (words.parted) Ask(RaveTexts.stream(chain.stream))
            }
        }

        words.middle?.let {
            Section("Что движет вашим умом", "rp", flat = false) {
                Markup(it)
            }
        }

        words.surface?.let {
            Section("Как ваш ум проявляется в жизни", "rp", flat = false) {
                Markup(it)
            }
        }

        words.bridge?.let {
            Section("Как одно переходит в другое", "rp", flat = false) {
                Markup(it)
            }
        }

        // With deep, authority comes early and view comes after the blind section; without deep,
        // view comes early and authority comes late. Each is shown exactly once.
        if (words.deep) {
            Section("Как ум встречает решение тела", "rp", flat = false) {
                Texted(RaveTexts.authority(chart, chain))
            }
        }

        if (!words.deep) {
            Section("Куда смотрит ваш взгляд", "rp", flat = false) {
                Texted(RaveTexts.view(sight))
            }
        }

        words.rest?.let {
            Section("Когда ум сбивается — и куда уводит", "rp",
                    flat = false) {
                Markup(it)
                TextPart("Куда вас уводит", RaveTexts.transfer(chain))
                // With deep, the transfer text is also passed to Ask; otherwise the Chain's own
                // ask text, if present, is shown instead.
                if (words.deep) Ask(RaveTexts.transfer(chain))
                else words.ask?.let { ask -> Markup(ask) }
            }
        }

        words.blind?.let {
            Section("Чего ум не видит за собой", "rp", flat = false) {
                Markup(it)
            }
        }

        if (words.deep) {
            Section("Куда смотрит ваш взгляд", "rp", flat = false) {
                Texted(RaveTexts.view(sight))
            }
        }

        if (!words.deep) {
            Section("Как ум встречает решение тела", "rp", flat = false) {
                Texted(RaveTexts.authority(chart, chain))
            }
        }

        if (RaveTexts.transitional(chart)) {
            Section("Через вас передают другим", "rp", flat = false) {
                Texted(RaveTexts.bridge)
            }
        }

        Section("Как это устроено", "rp", flat = false) {
            Texted(RaveTexts.how)
            words.links?.let {
                Sub("Как у вас сходятся слои")
                Markup(it)
            }
            Sub("Ваш расклад")
            Ladder(listOf(
                "решение" to (if (chart.authority == Authority.MENTAL || chart.authority == Authority.LUNAR) "ум проговаривает, решает среда и время"
                else "ум осознаёт решение тела — после"),
                "ум" to lineMind(chain.line),
                "мотивация" to "${MOTIVATION_NAMES.getValue(chain.color)}: ${chain.start} → ${chain.fixing}",
                "чувство" to "${MIND_SENSES.getValue(chain.tone)} · ${toneFrequency(chain.tone)}",
            ))
            Fact("Солнце личности", sunFact(chain))
            Fact("Перенос — парная мотивация", MOTIVATION_NAMES.getValue(chain.transfer))
            Fact("Взгляд — узлы личности", "${VIEW_NAMES.getValue(sight.color)}, ${sight.fixing}")
            Fact("Отвлечение — куда уходит взгляд", VIEW_NAMES.getValue(sight.distraction))
            Stream(chain)
        }
    }
}


/**
 * Only headings in this set survive marked; any other heading is treated as ordinary text.
 */
private val MARKS = setOf("сенсор", "питание", "тело", "связки", "равновесие", "ум")

/**
 * Renames mind headings to their body counterparts so both kinds of text end up under the same
 * keys.
 */
private val MIND_MARKS = mapOf(
    "восприятие" to "сенсор", "мотивация" to "питание", "роль" to "тело",
    "срыв" to "равновесие", "невидимое" to "ум")

// Splits text into sections under known "## " headings; mind headings map onto the body ones.
internal fun marked(text: String): Map<String, String> {
    // LinkedHashMap keeps sections in the order their headings first appear.
    val parts = LinkedHashMap<String, StringBuilder>()
    var bucket: StringBuilder? = null
    for (line in text.replace("\r\n", "\n").lines()) {
        // startsWith is checked on the untrimmed line, so a heading must begin at column 0; an
        // indented "## " line counts as text.
        val mark = line.trim().removePrefix("## ").takeIf { line.startsWith("## ") }
        // Unknown headings yield null here and fall through to the else branch, where the heading
        // line is appended to the current section. Text before the first known heading is dropped
        // because bucket is still null, and a repeated heading appends to its existing builder.
        // Example: "## роль\nA\n## x\nB" gives {"тело" to "A\n## x\nB"}.
        val kept = mark?.let { MIND_MARKS[it] ?: it }?.takeIf(MARKS::contains)
        if (kept != null) bucket = parts.getOrPut(kept) { StringBuilder() }
        else bucket?.append(line)?.append('\n')
    }
    // Sections that are empty after trimming are removed.
    return parts.mapValues { it.value.toString().trim() }
        .filterValues { it.isNotEmpty() }
}

@Composable
private fun Lead(text: String) =
    Text(text, color = Palette.text, fontSize = 13.sp, lineHeight = 18.sp)

@Composable
private fun Sub(text: String) =
    Text(text, Modifier.padding(top = 6.dp), color = Palette.text,
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold)

/**
 * getValue throws NoSuchElementException when place.color has no entry in PLACE_NAMES.
 */
private fun placeTitle(place: NodeChain) = "${PLACE_NAMES.getValue(place.color)}, ${place.fixing} · ${place.role}"

private fun sunFact(c: ToneChain) =
    "ворота ${c.gate} · ${c.line}-я линия · цвет ${c.color} · тон ${c.tone}"

fun sunEarthTitle(side: Side) =
    if (side == Side.DESIGN) "Солнце и Земля дизайна" else "Солнце и Земля личности"

/**
 * Draws nothing when request.side is null. Pages 0 and 1 are the Sun and Earth rows; page 2 falls
 * outside asTabs, so getOrNull returns null and the chain tab is shown. The pager opens on page 1
 * when Earth was requested.
 */
@Composable
fun SunEarthPage(request: GateRequest, subscribed: Boolean = Account.unlocked) {
    val side = request.side ?: return
    val view = request.view
    // first throws NoSuchElementException if the side's rows lack a Sun or an Earth entry.
    val asTabs = listOf(Planet.SUN, Planet.EARTH)
        .map { planet -> view.rows(side).first { it.planet == planet } }
    val chainTab = if (side == Side.DESIGN) "Здоровье Формы" else "Психология личности"
    val tabs = asTabs.map { "${Names.of(it.planet)} · ${it.gate}.${it.line}" } + chainTab
    TabPager(tabs, initialPage = if (request.planet == Planet.EARTH) 1 else 0) { tab ->
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val row = asTabs.getOrNull(tab)
            row?.let { CellHeader(it.planet, side, it.gate, it.line) }
            // Everything on every page, including the embedded PhsTab or RaveTab, is composed with
            // LocalFlatFolds set to true.
            CompositionLocalProvider(LocalFlatFolds provides true) {
                if (row == null) {
                    if (chainTab == PHS_TAB) PhsTab(view, subscribed)
                    else RaveTab(view, subscribed)
                } else {
                    PlanetGate(view.chart, row.planet, side, row.gate, row.line)
                }
            }
        }
    }
}

/**
 * Draws the rungs top to bottom with an up arrow between neighbours and none after the last rung.
 * An empty list draws only the framed column.
 */
@Composable
private fun Ladder(rungs: List<Pair<String, String>>) {
    Column(
        Modifier.fillMaxWidth().frame().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        rungs.forEachIndexed { i, (layer, note) ->
            Row(verticalAlignment = Alignment.Top) {
                Text(layer, Modifier.width(92.dp), color = Palette.textMuted, fontSize = 12.sp,
                    lineHeight = 18.sp)
                Text(note, color = Palette.text, fontSize = 14.sp, lineHeight = 19.sp)
            }
            if (i < rungs.lastIndex) {
                Text("↑", Modifier.padding(start = 30.dp), color = Palette.textMuted,
                    fontSize = 11.sp, lineHeight = 12.sp)
            }
        }
    }
}

@Composable
private fun ToneEdge.EdgeNote(topic: String, gain: String) {
    // Either shift may be null; the nulls are dropped and the remaining parts are joined with "
    // или ".
    val shifts = listOf(
        earlier?.let { "на ${minutes(it)} раньше" },
        later?.let { "на ${minutes(it)} позже" })
    Text("Вы родились у самой границы: если время рождения ${shifts.filterNotNull().joinToString(" или ")}, " +
            "описание $topic будет другим. Сдвиньте время ползунком на «Карте» — " +
            "ближе то, что вы узнаёте $gain.",
        color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
}

/**
 * Picks the Russian plural form for the count. Examples: 1 → "1 минуту", 11 → "11 минут", 22 → "22
 * минуты", 13 → "13 минут", 25 → "25 минут".
 */
private fun minutes(n: Int): String {
    val word = when {
        n % 10 == 1 && n % 100 != 11 -> "минуту"
        n % 10 in 2..4 && n % 100 !in 12..14 -> "минуты"
        else -> "минут"
    }
    return "$n $word"
}

@Composable
private fun Stream(c: ToneChain) {
    val s = c.stream
    // The label lists the tone's channels. The value names the stream gates with the state title,
    // or a fixed phrase when there are none.
    Fact("Ворота потока: ${streamChannels(c.tone)}",
        if (s.gates.isEmpty()) "у вас нет ни одних"
        else "${s.gates.joinToString { streamGateName(it) }} — ${s.state.title}")
}

/**
 * Formats each channel pair as "a-b" and joins them with commas; getValue throws for a tone with
 * no CHANNELS entry.
 */
private fun streamChannels(tone: Int) =
    ToneStream.CHANNELS.getValue(tone).joinToString(", ") { "${it.first}-${it.second}" }

/**
 * Builds a gate reading from up to four texts: a short intro, a side text, a center-state text and
 * a line text, with a planet-level fallback for the line.
 */
@Composable
internal fun PlanetGate(chart: Chart, planet: Planet, side: Side, gate: Int, line: Int) {
    val gates = rememberSubject("gate.$gate")
    val key = planet.name.lowercase()
    // GATE_CENTER is indexed with gate - 1, so gates are 1-based; the same indexing is used for
    // channel ends below.
    val center = GATE_CENTER[gate - 1]
    val direct = chart.definition.definedChannels.filter { it.a == gate || it.b == gate }
    val centerChannels = chart.definition.definedChannels.filter { ch ->
        GATE_CENTER[ch.a - 1] == center || GATE_CENTER[ch.b - 1] == center
    }
    // If the gate's center is undefined, the state is "open". If a defined channel runs through
    // the gate itself, the state is "channel". Otherwise the state is "hanging", and the center's
    // other defined channels are listed.
    val (state, channels) = when {
        center !in chart.definition.definedCenters -> "open" to emptyList<ChannelDef>()
        direct.isNotEmpty() -> "channel" to direct
        else -> "hanging" to centerChannels
    }
    // Each channel shows its key, followed by its content name when Content has one. The result
    // replaces "{канал}" in the state text.
    val channelNames = channels.joinToString(" и ") { ch ->
        "${ch.key}${Content.channel(ch.key)?.name?.let { " $it" } ?: ""}"
    }

    val rough = LifePhases.rough(chart)
    // Starts with the rough phases and replaces them with the exact ones only if exact returns
    // non-null; both are recomputed when the chart changes.
    val phases by produceState(rough, chart) {
        LifePhases.exact(chart)?.let { value = it }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        gates["gate.$gate planet=$key view=short"]?.let {
            Text(it, color = Palette.text, fontSize = 14.sp,
                fontWeight = FontWeight.Medium, lineHeight = 20.sp)
        }
        // Example: planetGateKey("sun", 12, "side=design") sorts its tokens into "gate.12
        // planet=sun side=design view=full".
        gates[planetGateKey(key, gate, "side=${if (side == Side.DESIGN) "design" else "personality"}")]
            ?.let { Markup(it) }
        gates[planetGateKey(key, gate, "state=$state")]
            ?.let { Markup(it.replace("{канал}", channelNames)) }
        // When no gate-specific line text exists, the planet's generic text for that line is used.
        val body = gates[planetGateKey(key, gate, "line=$line")]
            ?: rememberSubject("planet.$key")["planet.$key line=$line view=full"]
        if (body != null) {
            // The phase filter applies only to sixth-line texts that contain headings and only
            // once a current phase is known; otherwise the whole body is shown.
            val active = phases?.current?.takeIf { line == 6 && "## " in body }
            // For the sixth line keep the intro plus only the section of the current life phase.
            val part = if (active != null)
                // The lookahead splits before each line starting with "## ", so each heading stays
                // with its block. The first piece is the intro, and the heading line of the
                // matched block is cut off. If no block matches, only the intro remains.
                Regex("(?m)^(?=## )").split(body).let { all ->
                    val head = all.first().trim()
                    val section = all.drop(1).firstOrNull { block ->
                        block.startsWith("## ${ROOF_PHASES[active]}")
                    }?.substringAfter("\n")?.trim() ?: ""
                    listOf(head, section).filter(String::isNotEmpty).joinToString("\n\n")
                }
                else body
            // When a phase section was chosen, its lowercased name is appended to the title.
            Text("${Names.of(planet)} в $line-й линии" +
                    (active?.let { " · ${ROOF_PHASES[it].lowercase()}" } ?: ""),
                color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Markup(part)
        }
    }
}

/**
 * Sorting the tokens makes the key independent of the order in which they are passed.
 */
private fun planetGateKey(key: String, gate: Int, vararg tokens: String) =
    (listOf("planet=$key") + tokens).sorted().joinToString(" ", prefix = "gate.$gate ", postfix = " view=full")

/**
 * Example shape: "<authority> · <type>: <strategy title>", with authority and type lowercased.
 */
private fun decision(chart: Chart) =
    "${Names.of(chart.authority).lowercase()} · ${typeName(chart.type)}: ${strategyTitle(chart.type)}"

private fun typeName(t: HdType) = Names.of(t).lowercase()

private fun lineBody(line: Int) = listOf(
    "исследователь", "отшельник", "мученик", "тело, которое держит",
    "еретик", "ролевая модель")[line - 1]

private fun lineMind(line: Int) = listOf(
    "исследователь", "отшельник", "таран", "оппортунист",
    "еретик", "ролевая модель")[line - 1]

/**
 * Takes the title before the first ". ", strips a leading "Ворота " and appends the rest after " ·
 * ". Example: "Ворота Name. rest" gives "12 · Name"; without content, the result is just "12".
 */
private fun streamGateName(g: Int) =
    "$g${Content.gate(g)?.title?.substringBefore(". ")?.removePrefix("Ворота ")?.let { " · $it" } ?: ""}"
