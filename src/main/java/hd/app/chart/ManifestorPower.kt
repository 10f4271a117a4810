/*
 * Builds the "how you influence" section from a chart definition. powerParts groups centers joined
 * by non-throat channels into one set each, then sorts throat channels into exits (their group
 * holds a motor center) or voices (no motor), and sorts other channels into those in an exit's
 * group and those in groups with no throat channel. The fixed key lists decide which channels are
 * shown and in what order. ManifestorPower renders these parts after the subscription check,
 * looking up texts per section and per channel in subject maps, and PowerBody shows a placeholder
 * wherever a text is missing.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.Definition
import hd.engine.GATE_CENTER

private const val POWER = "type.manifestor-power"

/**
 * powerParts keeps only keys found in these lists, in list order, so each list sets both which
 * channels a section can show and their order.
 */
val POWER_EXITS: List<String> = listOf("12-22", "35-36", "21-45", "1-8", "7-31", "13-33", "10-20", "16-48", "20-57")
val DIRECT_EXITS: Set<String> = setOf("12-22", "35-36", "21-45")
val POWER_LINKS: List<String> = listOf("25-51", "10-57", "26-44", "37-40", "18-58", "28-38", "32-54", "19-49", "39-55", "30-41")
val POWER_VOICES: List<String> = listOf("17-62", "23-43", "11-56", "1-8", "7-31", "13-33", "10-20", "16-48", "20-57")
val POWER_MIND: Set<String> = setOf("47-64", "24-61", "4-63")
/**
 * A group counts as a power source only if it holds at least one of these centers.
 */
private val MOTORS: Set<Center> = setOf(Center.HEART, Center.SOLAR_PLEXUS, Center.ROOT, Center.SACRAL)

/** Раздел «Чем вы влияете»: общая фраза, текст по типу, затем блоки
 *  по выходам силы, каналам по дороге, голосам без силы и тому, что в стороне. */

@Composable
fun ManifestorPower(d: Definition) {
    if (!Account.unlocked) { ForSubscribers("Раздел «Чем вы влияете»"); return }
    val parts = powerParts(d)
    val map = rememberSubject(POWER)
    // Texts are looked up by a composite key such as "type.manifestor-power part=path view=full",
    // so a missing entry yields null.
    fun part(m: Map<String, String>, subject: String, name: String): String? = m["$subject part=$name view=full"]
    // Тексты по каждому каналу раздела — отдельные темы вида "$POWER-<канал>"
    val cells = (parts.exits + parts.path + parts.voices + parts.apart).distinct()
    val cellMaps = LinkedHashMap<String, Map<String, String>>()
    for (cp in cells) cellMaps[cp] = rememberSubject("$POWER-$cp")
    fun text(channel: String, name: String): String? =
        cellMaps[channel]?.let { part(it, "$POWER-$channel", name) }

    /* 1) Общая фраза — только если у каждого выхода есть своя часть */
    val full = parts.exits.mapNotNull { text(it, "phrase") }
    // With no exits both sizes are 0, so the test passes, but powerPhrase returns null and no
    // phrase is drawn.
    if (full.size == parts.exits.size) {
        powerPhrase(full)?.let { s ->
            Text(s, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp), lineHeight = 21.sp)
        }
    }
    // Shows the type text for the part named by parts.kind, ahead of the per-channel blocks.
    PowerBody(part(map, POWER, parts.kind))

    /* 2) По блоку на каждую дорогу силы: канал и его текст */
    if (parts.exits.size > 1) PowerHead("Где выходит ваша сила")
    for (g in parts.exits) {
        PowerChannel(g); PowerBody(text(g, "exit"))
    }
    if (parts.path.isNotEmpty()) {
        PowerHead("Что добавляется по дороге")
        PowerBody(part(map, POWER, "path"))
        for (g in parts.path) { PowerChannel(g); PowerBody(text(g, "path")) }
    }
    if (parts.voices.isNotEmpty()) {
        PowerHead("Где вы говорите без силы")
        PowerBody(part(map, POWER, "voice"))
        for (g in parts.voices) { PowerChannel(g); PowerBody(text(g, "voice")) }
    }

    /* 3) Каналы, не связанные с выходами на горло */
    if (parts.apart.isNotEmpty() || parts.mind) {
        PowerHead("Что стоит в стороне")
        PowerBody(part(map, POWER, "apart"))
        for (g in parts.apart) { PowerChannel(g); PowerBody(text(g, "apart")) }
        if (parts.mind) PowerBody(part(map, POWER, "mind"))
    }
}

@Composable
private fun PowerHead(title: String) {
    Column(Modifier.padding(top = 10.dp, bottom = 2.dp)) {
        Markup("## $title")
    }
}

@Composable
private fun PowerChannel(key: String) {
    val ch = Content.channel(key)
    // Falls back to the bare key when Content.channel has no entry for it.
    val label = if (ch == null) key else "$key ${ch.name}"
    Text(label, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
}

@Composable
private fun PowerBody(text: String?) {
    // A null text shows the muted placeholder instead of an empty gap.
    if (text == null) {
        Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 8.dp))
        return
    }
    Column(Modifier.padding(bottom = 8.dp)) {
        Markup(text)
    }
}

fun powerParts(d: Definition): PowerParts {
    // Центры, связанные каналами мимо горла, склеиваются в одну группу
    val parent = HashMap<Center, Center>()
    // getOrPut registers a center as its own parent on first visit, and the loop follows parents
    // until it reaches a center that points to itself.
    fun root(c: Center): Center { var r = c; while (parent.getOrPut(r) { r } != r) r = parent[r]!!; return r }
    fun ends(a: Int, b: Int): Pair<Center, Center> = GATE_CENTER[a - 1] to GATE_CENTER[b - 1]
    val defined = d.definedChannels
    for (o in defined) {
        val (p, q) = ends(o.a, o.b); root(p); root(q)
        // Throat channels are never merged, so the throat never joins a group. Centers linked only
        // through the throat stay in separate groups.
        if (p != Center.THROAT && q != Center.THROAT) parent[root(p)] = root(q)
    }
    val refs = defined.flatMap { ends(it.a, it.b).toList() }
    // Example: a non-throat channel joins SACRAL with center X, and X has a channel to THROAT. X
    // shares SACRAL's group, so that throat channel lands in directKeys.
    val motorGroups = refs.filter { it in MOTORS }.map { root(it) }.toSet()
    // Каналы к горлу: ключ канала и группа центров на другом конце
    val pairs = ArrayList<Pair<String, Center>>()
    for (o in defined) {
        val (p, q) = ends(o.a, o.b)
        if (p == Center.THROAT) pairs += o.key to root(q) else if (q == Center.THROAT) pairs += o.key to root(p)
    }
    val exitsOut = pairs.filter { it.second in motorGroups }.map { it.second }.toSet()
    val throatGroups = pairs.map { it.second }.toSet()
    val function = defined.filter { !ends(it.a, it.b).toList().contains(Center.THROAT) }
    val thisKeys = defined.map { it.key }.toHashSet()
    val directKeys = pairs.filter { it.second in exitsOut }.map { it.first }.toHashSet()
    // Throat channels whose group has no motor become voices.
    val counterKeys = pairs.map { it.first }.toSet() - directKeys
    val channelsOut = POWER_EXITS.filter { it in directKeys }
    // Only gate a's center is checked, but both ends of a non-throat channel already share one
    // root, so either end gives the same group.
    val path = POWER_LINKS.filter { it in function.filter { o -> root(GATE_CENTER[o.a - 1]) in exitsOut }.map { o -> o.key }.toHashSet() }
    val voices = POWER_VOICES.filter { it in counterKeys }
    // Keeps channels whose group has no channel to the throat at all.
    val apart = POWER_LINKS.filter { it in thisKeys && function.any { o -> root(GATE_CENTER[o.a - 1]) !in throatGroups && o.key == it } }
    val mind = function.any { it.key in POWER_MIND && root(GATE_CENTER[it.a - 1]) !in throatGroups }
    return PowerParts(channelsOut, path, voices, apart, mind)
}

/** Собирает фразу «Вы влияете тем, что …, и тем, что ….». */
fun powerPhrase(pieces: List<String>): String? {
    if (pieces.isEmpty()) return null
    val ph = pieces.map { "тем, что $it" }
    // Three pieces give "тем, что A, тем, что B, и тем, что C". One piece is used alone, with no
    // comma or "и".
    val body = if (ph.size == 1) ph[0] else ph.dropLast(1).joinToString(", ") + ", и " + ph.last()
    return "Вы влияете $body."
}
