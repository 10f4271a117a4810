package hd.app.chart

import androidx.compose.foundation.clickable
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
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.Chart
import hd.engine.Definition

/** Каналы YES-части, в порядке показа. */
public val YES_CHANNELS: List<String> = listOf(
    "13-33", "57-20", "37-40", "30-41", "34-10", "16-48", "8-1",
)
/** Висящие ворота YES-части, в порядке показа. */
public val YES_GATES: List<Int> = listOf(26, 2, 3, 36, 49)

/** Блок YES: общая фраза, вводный текст, затем каналы (со ссылкой во вкладку) и ворота без пары с их текстами. */
@Composable
internal fun GeneratorYes(chart: Chart, onOpenChannel: (String) -> Unit) {
    val (channels, gates) = yesParts(chart.definition)
    val channelSubjects: List<Pair<String, Map<String, String>>> = channels.map { it to rememberSubject("type.generator-yes-$it") }
    val gateSubjects: List<Pair<Int, Map<String, String>>> = gates.map { it to rememberSubject("type.generator-yes-gate-$it") }
    fun part(subject: Map<String, String>, key: String, name: String): String? =
        subject["$key part=$name view=full"]
    val cPh: List<String> = channelSubjects.mapNotNull { (key, subject) -> part(subject, "type.generator-yes-$key", "phrase") }
    val gPh: List<String> = gateSubjects.mapNotNull { (g, subject) -> part(subject, "type.generator-yes-gate-$g", "phrase") }
    // The headline appears only when every shown channel has a phrase. Gate phrases are
    // all-or-nothing: if any gate lacks one, the phrase is built from the channel phrases alone.
    if (cPh.size == channels.size) (yesPhrase(cPh, if (gPh.size == gates.size) gPh else emptyList()))?.let {
        Text(it, color = Palette.text, fontSize = 15.sp, lineHeight = 21.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 4.dp, bottom = 10.dp))
    }
    typePart("type.generator-yes", "lead")?.let { Markup(it) }
    channelSubjects.forEach { (key, subject) ->
        val info = Content.channel(key)
        Row(
            modifier = tabLink(Modifier, "Каналы и ворота", key).fillMaxWidth().clickable { onOpenChannel(key) }.padding(top = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Falls back to the bare key when the channel has no catalog entry.
            Text(if (info != null) "$key ${info.name}" else key, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.ChevronRight, contentDescription = "Открыть во вкладке «Каналы»", tint = Palette.textMuted, modifier = Modifier.size(20.dp))
        }
        LayerBody(part(subject, "type.generator-yes-$key", "full"))
    }
    // The subheading is shown only when at least one listed gate is hanging.
    if (gateSubjects.isNotEmpty()) LayerSub("Ворота без пары")
    gateSubjects.forEach { (g, subject) ->
        val title = listOfNotNull(g.toString(), Content.gate(g)?.title).joinToString(" · ")
        Text(title, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
        LayerBody(part(subject, "type.generator-yes-gate-$g", "full"))
    }
}

/** Состав частей YES (каталожный) — и какие эти части реально определены в карте юзера. */
fun yesParts(d: Definition): Pair<List<String>, List<Int>> {
    // A set is used only for membership checks. Output order always follows YES_CHANNELS and
    // YES_GATES, never the chart's own order.
    val ch: Set<String> = d.definedChannels.mapTo(HashSet()) { it.key }
    return YES_CHANNELS.filter { it in ch } to YES_GATES.filter { it in d.hangingGates }
}

/** Фраза YES: «Ваше «угу» — …», дополненная фразами ворот, если они есть; null без фраз каналов. */
fun yesPhrase(verbs: List<String>, adjectives: List<String>): String? {
    // Without channel phrases there is nothing to say, so the caller shows no headline.
    if (verbs.isEmpty()) return null
    fun join(items: List<String>, lastSep: String): String =
        if (items.size == 1) items[0] else items.dropLast(1).joinToString(", ") + lastSep + items.last()
    var phrase = "Ваше «угу» — " + join(verbs, ", и ") + "."
    if (adjectives.isNotEmpty()) phrase += " Сильнее всего оно звучит там, " + join(adjectives, " и ") + "."
    return phrase
}

/** Пары центр↔Горло. */
private val MG_THROAT_MOTORS: List<Pair<Center, Pair<String, String>>> = listOf(
    Center.SOLAR to ("solar" to "Эмоции → Горло: импульс проявить эмоцию"),
    Center.HEART to ("heart" to "Воля → Горло: собственная воля хочет говорить"),
    Center.HEAD to ("head" to "Голова → Горло: импульс вдохновения"),
    Center.SPLEEN to ("spleen" to "Селезёнка → Горло: интуитивный сигнал хочет быть сказан"),
    Center.AJNA to ("ajna" to "Аджна → Горло: мысль хочет быть сказана"),
    Center.ROOT to ("root" to "Импульс Корня — кнут, проталкивающий тебя к действию"),
)

/** Связь Сакрала с Горлом, затем определённые центры, связанные с Горлом. */
internal fun mgThroat(chart: Chart): List<Pair<String, String>> {
    val d = chart.definition
    val core: Pair<String, String> = when {
        // The direct 20-34 channel is checked first, so it wins over the generic connection check.
        d.definedChannels.any { it.key == "20-34" } -> "direct" to "Сакрал прямо в горло"
        d.connected(Center.SACRAL, Center.THROAT) -> "indirect" to "Сакрал в горло через другие центры"
        else -> "apart" to "Сакрал отдельно от горла"
    }
    // The Sacral line always comes first. Motors follow in table order and are kept only when
    // defined and connected to the Throat.
    return listOf(core) + MG_THROAT_MOTORS.filter { d.isDefined(it.first) && d.connected(it.first, Center.THROAT) }.map { it.second }
}
