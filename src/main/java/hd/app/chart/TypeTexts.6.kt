package hd.app.chart

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.CHANNELS
import hd.engine.Center
import hd.engine.Chart
import hd.engine.Derived
import hd.engine.GATE_CENTER
import hd.engine.HdType

private val LAYERS: Map<Authority, LayerNames> = mapOf(
    Authority.EMOTIONAL to LayerNames("emotional", "Эмоциональный мотив", "район эмоционального сплетения", true, false, null, true, null, true),
    Authority.SACRAL to LayerNames("sacral", "Сакральный мотив", "район сакрального центра", false, true, mapOf(3 to "same", 2 to "same"), false, "stream", true),
    Authority.SPLENIC to LayerNames("splenic", "Интуитивный мотив", "район селезёночного центра", false, false, null, false, null, false),
    Authority.EGO to LayerNames("ego", "Эго-мотив", "район сердечного центра", false, false, null, false, "will", true),
    Authority.SELF to LayerNames("self", "Мотив Самости", "район G-центра", false, false, null, false, "will", true),
    Authority.MENTAL to LayerNames("mental", "Ментальный мотив", "сплетения макушки и аджны", false, false, null, false, null, false),
    Authority.NON_SELF to LayerNames("non_self", "Внешний мотив", "решение абсорбируемых центров", false, false, null, false, "polar", false),
    Authority.LUNAR to LayerNames("lunar", "Лунный мотив", "1-месячный лунный цикл", false, false, null, false, null, false),
)

private val CENTER_IDS: Map<Center, String> = mapOf(
    Center.HEAD to "head", Center.AJNA to "ajna", Center.THROAT to "throat",
    Center.G_SELF to "g_self", Center.HEART_EGO to "heart_ego",
    Center.SOLAR_PLEXUS to "solar_plexus", Center.SACRAL to "sacral",
    Center.SPLEEN to "spleen", Center.ROOT to "root",
)

@Composable
private fun AuthorityArticle(subject: Pair<String, String>?) {
    if (subject == null) return
    val (stableId, title) = subject
    val map = rememberSubject(stableId)
    val text = map["$stableId part=full view=full"]
    Fold(title, "auth-article") {
        if (text == null) {
            Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
        } else {
            Markup(text)
        }
    }
}

@Composable
private fun AuthorityLayer(chart: Chart) {
    // Nothing is drawn for an authority with no layer entry or no center.
    val names = LAYERS[chart.authority] ?: return
    val centerId = Derived.authorityCenter(chart.authority) ?: return
    val stableId = "authority.${names.id}"
    val map = rememberSubject(stableId)
    val def = chart.definition

    // Текст слоя по ключам темы.
    fun text(vararg keys: String, view: String = "full"): String? =
        map[(listOf(stableId) + keys + "view=$view").joinToString(" ")]

    // Определённые каналы, касающиеся центра авторитета.
    val wired = def.definedChannels.filter {
        // Gates are numbered from 1, so gate g's center sits at GATE_CENTER[g - 1].
        GATE_CENTER[it.a - 1] == centerId || GATE_CENTER[it.b - 1] == centerId
    }
    // Каналы из набора слоя (или все, если набор не задан).
    val held = wired.filter { names.channels == null || it.key in names.channels }
    val groups = held.map { it.circuit.group }.toSet()
    // Висящие гейты центра — только если слой их описывает.
    val hanging = if (names.hanging) {
        def.hangingGates.filter { GATE_CENTER[it - 1] == centerId }.sorted()
    } else emptyList()
    val viaThroat = def.connected(centerId, Center.THROAT)
    val spleenAction = viaThroat && chart.type == HdType.MANIFESTOR && centerId == Center.SPLEEN
    // The order of these branches matters. spleenAction implies viaThroat, so it must be checked
    // first or it could never match.
    val emotionalState = when {
        spleenAction -> "action"
        viaThroat -> "throat"
        centerId != Center.SACRAL && def.connected(centerId, Center.SACRAL) -> "sacral"
        else -> "none"
    }

    val voiceTexts = if (names.voice == null) {
        emptyList()
    } else {
        val extractor = if (centerId == Center.SACRAL && def.connected(Center.SACRAL, Center.SPLEEN))
            text("guide=spleen") else null
        // The sacral center gets no voice text. The spleen guide above takes its place when spleen
        // is connected.
        val voice = if (centerId == Center.SACRAL) null else text("voice=$emotionalState")
        // A throat note is added only when the center does not already reach the throat.
        val throat = if (!viaThroat && names.throat)
            text("throat=${if (def.isDefined(Center.THROAT)) "held" else "open"}") else null
        listOfNotNull(extractor, voice, throat)
    }
    val heldGates = held.flatMap { listOf(it.a, it.b) }.toSet()
    val sides = chart.activations.filter { it.gate in heldGates }.map { it.side }.toSet()

    Fold(names.main, "auth-main") {
        if (names.byChannel) {
            for (ch in held) {
                text("channel=${ch.key}", view = "short")?.let {
                    Text(it, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp,
                        modifier = Modifier.padding(bottom = 6.dp))
                }
                text("channel=${ch.key}")?.let { LayerBody(it) }
                // 6-59: отдельный текст на каждую пару линий гейта 6.
                if (ch.key == "6-59") {
                    chart.activations.filter { it.gate == 6 }
                        .map { (it.line + 1) / 2 }.distinct().sorted()
                        .forEach { l ->
                            text("channel=6-59", "line=${l * 2 - 1}-${l * 2}")?.let { LayerBody(it) }
                        }
                }
            }
        }
        if (names.combo != null && groups.size > 1) {
            // Group ids are sorted before joining, so the key does not depend on the order of the
            // channels. It is built only when the held channels span more than one group.
            text("${names.combo}=${groups.map { names.groupIds!!.getValue(it) }.sorted().joinToString("+")}")?.let {
                LayerBody(it)
            }
        }
        if (names.twoChannels && held.size > 1) text("channels=two")?.let { LayerBody(it) }
        // Для каждого висящего гейта — канал, который он замкнул бы.
        for (g in hanging) {
            // first() throws if no channel contains the gate. If several channels do, the earliest
            // one in CHANNELS is used.
            val cross = CHANNELS.first { it.a == g || it.b == g }
            val sameStream = cross.circuit.group in groups
            text("gate=$g")?.let { LayerBody(it) }
            text("gate=$g", if (sameStream) "stream=same" else "stream=other")?.let { LayerBody(it) }
        }
        if (voiceTexts.isNotEmpty()) {
            LayerHead(names.voice!!)
            voiceTexts.forEach { LayerBody(it) }
        }
        LayerHead(names.side)
        LayerBody(text("side=${sideId(sides)}"))
    }

    val collection6 = listOfNotNull(
        if (centerId == Center.SOLAR_PLEXUS && def.isDefined(Center.SPLEEN))
            text("spleen=defined") else null,
    )
    // «Что мешает слышать» — только открытые центры.
    val open = names.open.filter { !def.isDefined(it) }
        .mapNotNull { text("open=${CENTER_IDS.getValue(it)}") }
    val collectionTexts = collection6
    val forebear = collectionTexts + open
    // This fold is shown only when at least one text was found.
    if (forebear.isNotEmpty()) Fold("Что мешает слышать", "auth-open") {
        forebear.forEach { LayerBody(it) }
    }
}
