/*
 * Renders the pair's "voice" section: an intro text, then, only when Account.unlocked is true,
 * each person's throat gates, the channels touching the throat grouped by source center, whether
 * the merged chart links throat to a motor, and which circuit groups those channels belong to.
 * Every text block comes from the content map through keys that voiceText assembles, and a key
 * with no entry silently drops its block. Connections are computed once per pair of definitions
 * and reused by all three subsections.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.ChannelConnection
import hd.engine.ConnectionKind
import hd.engine.Composite
import hd.engine.Definition
import hd.engine.GATE_CENTER
import hd.engine.Who

/**
 * First word of every key built by voiceText.
 */
private const val SUBJECT = "center.pair"
/**
 * linkedMapOf keeps insertion order, so each person's gate phrases appear in this order, not
 * numerically; keys are gate numbers.
 */
private val THROAT_VOICE = linkedMapOf(
    62 to "«я думаю или нет»",
    23 to "«я знаю или нет»",
    56 to "«я верю или нет»",
    16 to "«я экспериментирую»",
    20 to "«я сейчас»",
    31 to "«я веду или нет»",
    8 to "«я могу»",
    33 to "«я помню или нет»",
    35 to "«я чувствую»",
    12 to "«я действую»",
    45 to "«я имею»",
)

private val KIND_ID = mapOf(
    ConnectionKind.ELECTROMAGNETIC to "electromagnetic",
    ConnectionKind.COMPROMISE to "compromise",
    ConnectionKind.DOMINANCE to "dominance",
    ConnectionKind.COMPANIONSHIP to "companionship",
)

private val KIND_WORD = mapOf(
    ConnectionKind.ELECTROMAGNETIC to "электромагнит",
    ConnectionKind.COMPROMISE to "компромисс",
    ConnectionKind.DOMINANCE to "доминирование",
    ConnectionKind.COMPANIONSHIP to "компаньонство",
)

@Composable
fun PairVoice(first: Definition, second: Definition, firstName: String, secondName: String) {
    fun name(who: Who) = if (who == Who.FIRST) firstName else secondName

    val content = rememberSubject(SUBJECT)
    // Keyed on both definitions, so the Composite is rebuilt only when either chart changes, not
    // on every recomposition.
    val connections = remember(first, second) { Composite(first, second).connections }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
        // Looks up "center.pair context=pair voice=intro view=full"; a missing entry yields null
        // and nothing is drawn.
        voiceText(content, "voice=intro")?.let { Markup(it) }
        // Locked accounts see only the intro and the subscriber notice.
        if (!Account.unlocked) {
            ForSubscribers("Голос пары")
        } else {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                listOf(firstName to first, secondName to second).forEach { (name, personality) ->
                    val gates = THROAT_VOICE.keys.filter { personality.activeGates.contains(it) }
                    if (gates.isNotEmpty()) Muted("$name: ${gates.joinToString(", ") { THROAT_VOICE.getValue(it) }}")
                }
            }
            // A connection counts when either end gate sits in the throat.
            val throat = connections.filter { centerOf(it.channel.a) == Center.THROAT || centerOf(it.channel.b) == Center.THROAT }
            // With no throat channels, only the "none" text is shown and all three headings are
            // skipped.
            if (throat.isEmpty()) voiceText(content, "voice=none")?.let { Markup(it) }
            else {
                Heading("Откуда идёт голос")
                // SOURCES fixes the output order; sources outside that list are dropped, and the
                // "several" text precedes the per-center texts when two or more centers feed the
                // throat.
                throat.groupBy { sourceOf(it) }.let { sources ->
                    SOURCES.filter { sources.containsKey(it) }.also { if (it.size > 1) voiceText(content, "voice=source", "source=several")?.let { text -> Markup(text) } }
                        .forEach { center -> voiceText(content, "voice=source", "source=${centerId(center)}")?.let { Markup(it) } }
                }
                Heading("Может ли пара действовать")
                // Merges both people's activations so channels completed only across the pair are
                // counted.
                val combined = Definition(first.activations + second.activations)
                // "no" if even the merged chart has no throat-to-motor link, "together" if only
                // the merged chart has one, otherwise "yes" because at least one person has it
                // alone.
                voiceText(content, "voice=motor", "state=" + when {
                    !combined.throatConnectedToMotor -> "no"
                    !first.throatConnectedToMotor && !second.throatConnectedToMotor -> "together"
                    else -> "yes"
                })?.let { Markup(it) }
                Heading("О чём говорит пара")
                // distinct keeps first-seen order, which sets the order of the group texts.
                val groups = throat.map { it.channel.circuit.group }.distinct()
                if (groups.size > 1) voiceText(content, "voice=circuit", "group=several")?.let { Markup(it) }
                groups.forEach { group -> voiceText(content, "voice=circuit", "group=${group.name.lowercase()}")?.let { Markup(it) } }
            }
        }
    }
}

// Lookup key: subject, then the sorted parts with the pair context, then the full view.
private fun voiceText(content: Map<String, String>, vararg parts: String) =
    content[(listOf(SUBJECT) + (parts.toList() + "context=pair").sorted() + "view=full").joinToString(" ")]

/**
 * Gate numbers start at 1 while the table starts at index 0, so gate 1 reads entry 0.
 */
private fun centerOf(gate: Int) = GATE_CENTER[gate - 1]
private val SOURCES = listOf(Center.AJNA, Center.G, Center.SPLEEN, Center.HEART, Center.SOLAR_PLEXUS, Center.SACRAL)

/**
 * Returns the center at the non-throat end; if end a is in the throat, b's center is used.
 */
private fun sourceOf(connection: ChannelConnection): Center {
    val other = if (centerOf(connection.channel.a) == Center.THROAT) connection.channel.b else connection.channel.a
    return centerOf(other)
}

private fun label(connection: ChannelConnection): String {
    val numbers = "${minOf(connection.channel.a, connection.channel.b)}-${maxOf(connection.channel.a, connection.channel.b)}"
    return numbers + (Content.channel(connection.channel.key)?.name?.let { " $it" } ?: "")
}

/**
 * Gives the id used in "source=" keys; SOLAR_PLEXUS becomes "solar", and any other center falls
 * back to its lowercased enum name.
 */
private fun centerId(center: Center): String = when (center) {
    Center.AJNA -> "ajna"
    Center.G -> "g"
    Center.SPLEEN -> "spleen"
    Center.HEART -> "heart"
    Center.SOLAR_PLEXUS -> "solar"
    Center.SACRAL -> "sacral"
    else -> center.name.lowercase()
}

/**
 * Top padding separates each heading from the text block above it.
 */
@Composable
private fun Heading(text: String) =
    Text(text, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))

/**
 * Smaller, muted style used for the per-person gate lines.
 */
@Composable
private fun Muted(text: String) = Text(text, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
