/*
 * Builds the life road tab from the chart's two lunar nodes. NodeRoad turns a node into an axis
 * between its gate and the opposite gate. roadKeys combines both roads with the chart definition
 * into ordered dictionary keys, and RoadTab resolves those keys through remembered subjects and
 * shows each group in a collapsible RoadFold. The NodePhase starts as the rough value and may be
 * replaced by the exact one. The phase decides whether the young text appears, how NowLine reads,
 * and which half of a two-paragraph direction text is muted. Nothing below the header is shown
 * unless Account.unlocked.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.NodePhase
import hd.app.theme.Palette
import hd.engine.Chart
import hd.engine.GATE_CENTER
import hd.engine.HdType
import hd.engine.Planet
import hd.engine.Side
import hd.engine.Wheel
import kotlin.math.max
import kotlin.math.min

/** Дорога узла: ось между южными и северными воротами узла дизайна/личности. */
class NodeRoad(val side: Side, val south: Int, val north: Int, val line: Int) {

    /**
     * The smaller gate always comes first, so south 43 and north 23 both give "23-43". This is the
     * same form used in CHANNEL_AXES.
     */
    val axis: String = "${min(south, north)}-${max(south, north)}"

    /**
     * Prefix shared by every dictionary key for this road, for example "axis.23-43 view=full".
     */
    val subject: String = "axis.$axis"

    /**
     * South comes first: sceneKeys reads index 0 as the "from" center and index 1 as the "to"
     * center.
     */
    val gates: List<Int> get() = listOf(south, north)

    /** Ось совпадает с одним из каналов. */
    val channelAxis: Boolean = axis in CHANNEL_AXES

    /** Ключ полного текста: для оси канала — from=axis, иначе от южных ворот. */
    val fromKey: String = "$subject from=${if (channelAxis) "axis" else south.toString()} view=full"

    companion object {
        /**
         * North is the node's own gate and south is the gate opposite it on the wheel; the line is
         * taken from the node as is.
         */
        fun of(chart: Chart, side: Side): NodeRoad {
            // Any side other than DESIGN reads the personality node.
            val node = if (side == Side.DESIGN) chart.nodeDesign else chart.nodePersonality
            return NodeRoad(
                side = side,
                south = Wheel.oppositeGate(node.gate),
                north = node.gate,
                line = node.line,
            )
        }
    }
}

const val ROAD_TAB = "Дорога жизни"

/**
 * These must keep the low-high form of axis, or the membership test never matches.
 */
private val CHANNEL_AXES = setOf("23-43", "20-34", "37-40")

/**
 * «Дорога жизни» tab: texts for the design and personality node roads, shown as folds.
 * The rough phase is shown first and replaced by the exact one once it is computed.
 */
@Composable fun RoadTab(view: ChartView, onProfile: () -> Unit = {}) {
    val chart = view.chart
    // Keyed on chart, so the producer restarts for a new chart, and the first frame already has
    // the rough phase.
    val phase by produceState<NodePhase?>(NodePhase.rough(chart), chart) {
        // The state produceState holds is not keyed, so without this reset the previous chart's
        // exact phase would stay on screen until the new exact phase arrives. A null exact result
        // leaves the rough phase in place.
        value = NodePhase.rough(chart)
        NodePhase.exact(chart)?.let { value = it }
    }
    val road = NodeRoad.of(chart, Side.DESIGN)
    val mind = NodeRoad.of(chart, Side.PERSONALITY)

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(ROAD_TAB, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Не о том, кто вы, а о том, где и среди кого идёт ваша жизнь и что вы первым " +
                "замечаете в людях.",
            color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
        )

        // Locked accounts see only the header and the subscriber notice; return@Column skips
        // everything below.
        if (!Account.unlocked) {
            ForSubscribers("Дорога жизни")
            return@Column
        }

        // A null phase counts as not young, so no young key is built.
        val keys = roadKeys(chart, phase?.beforeSaturn == true)
        val nodesTexts = rememberSubject("nodes")
        val bodyRoad = rememberSubject(road.subject)
        // Equal axes mean equal subjects, so one dictionary serves both roads.
        val mindRoad = if (road.axis == mind.axis) bodyRoad else rememberSubject(mind.subject)
        // Keys are routed by prefix: "nodes " keys go to the shared subject, design-road keys go
        // to bodyRoad, and the rest go to mindRoad. The trailing space stops one subject from
        // matching a longer one that starts with it.
        fun text(key: String): String? = when {
            key.startsWith("nodes ") -> nodesTexts[key]
            key.startsWith("${road.subject} ") -> bodyRoad[key]
            else -> mindRoad[key]
        }

        phase?.let { NowLine(it) }
        // The young fold appears only when the key exists and the dictionary has text for it.
        keys.young?.let(::text)?.let {
            RoadFold("Пока дорога не включилась", "road-young", divider = true) {
                Markup(it)
            }
        }
        RoadFold("Ваша сцена", "road-scene") {
            // Missing texts are dropped; if none remain, Story shows its placeholder instead.
            Story(keys.scene.mapNotNull(::text))
        }
        RoadFold("Что вы замечаете", "road-view") {
            Story(keys.view.mapNotNull(::text))
        }
        // The strategy fold is left out when there is no text for the chart's type.
        text(keys.strategy)?.let { strategy ->
            RoadFold("Как вы выходите на свою дорогу", "road-strategy") {
                Markup(strategy)
            }
        }
        RoadFold("Как меняется дорога", "road-turn") {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Direction(text(road.fromKey), road.channelAxis, phase)
                // turn holds two keys only when the axes differ, so the personality direction is
                // shown only then.
                if (keys.turn.size > 1) {
                    Text(
                        "А то, что вы замечаете, меняется так:",
                        color = Palette.textMuted, fontSize = 13.sp,
                    )
                    Direction(text(mind.fromKey), mind.channelAxis, phase)
                }
            }
        }
        text(keys.about)?.let {
            RoadFold("Как читать свою дорогу", "road-about") { Markup(it) }
        }

        HorizontalDivider(color = Palette.outline)
        Text(
            "Какая это дорога по характеру и как по ней идёт ваша роль — во вкладке " +
                "«Профиль» ›",
            modifier = Modifier.tabLink("Профиль").fillMaxWidth().clickable(onClick = onProfile)
                .padding(vertical = 8.dp),
            color = Palette.lines, fontSize = 13.sp, lineHeight = 18.sp,
        )
    }
}

/**
 * The turn phase runs for about three years: with turnYear 2030 and current 1, the line reads
 * "until about 2033".
 */
@Composable private fun NowLine(phase: NodePhase) {
    val text = when {
        phase.beforeSaturn -> "Сейчас дорога ещё не включилась: она начнёт сказываться ближе к тридцати."
        phase.current == 0 -> "Сейчас — первая половина дороги. Поворот — около ${phase.turnYear} года."
        phase.current == 1 -> "Сейчас — поворот дороги, примерно до ${phase.turnYear + 3} года."
        else -> "Сейчас — вторая половина дороги: поворот был около ${phase.turnYear} года."
    }
    Text(text, color = Palette.lines, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
}

/**
 * The order of keys in each list is the order the texts are shown in. The personality scene drops
 * any center or special key already in the design scene, so shared texts are not repeated.
 */
fun roadKeys(chart: Chart, young: Boolean): RoadKeys {
    val body = NodeRoad.of(chart, Side.DESIGN)
    val mind = NodeRoad.of(chart, Side.PERSONALITY)
    // When the axes are equal, one same-axis note replaces the personality road's short and full
    // texts.
    val sameAxis = body.axis == mind.axis
    val bodyScene = sceneKeys(body, chart)
    val mindScene = sceneKeys(mind, chart).filter { it !in bodyScene }
    return RoadKeys(
        young = if (young) "nodes part=young view=full" else null,
        scene = listOf(
            "${body.subject} view=short",
            "${body.subject} view=full",
            "${body.subject} side=design view=full",
        ) + bodyScene,
        view = (if (sameAxis) listOf("nodes special=same-axis view=full")
        else listOf("${mind.subject} view=short", "${mind.subject} view=full")) +
            "${mind.subject} side=personality view=full" +
            mindScene +
            listOfNotNull(if (ownSun(chart, body, mind)) "nodes special=own-sun view=full" else null),
        strategy = "nodes type=${chart.type.wire} view=full",
        turn = if (sameAxis) listOf(body.fromKey) else listOf(body.fromKey, mind.fromKey),
        about = "nodes part=about view=full",
    )
}

/**
 * Produces one key per distinct center of the road's two gates, marked defined or open, then the
 * special keys. "channel-axis" is added when the axis is a channel. Otherwise "own-planet" is
 * added when some defined channel has exactly one end among the road's gates. "split" is added
 * when the two centers differ, both are defined, and they are not connected.
 */
private fun sceneKeys(road: NodeRoad, chart: Chart): List<String> {
    val def = chart.definition
    // GATE_CENTER is indexed by gate minus one, so gates are taken as one-based.
    val centers = road.gates.map { GATE_CENTER[it - 1] }
    val gates = road.gates.toSet()
    val specials = buildList {
        if (road.channelAxis) add("channel-axis") else if (def.definedChannels.any {
            (it.a in gates || it.b in gates) && !(it.a in gates && it.b in gates)
        }) add("own-planet")
        // from is the south gate's center and to is the north gate's center.
        val from = centers[0]; val to = centers[1]
        if (from != to && from in def.definedCenters && to in def.definedCenters && !def.connected(from, to)) {
            add("split")
        }
    }
    // distinct gives a single center key when both gates sit in the same center; such a road can
    // never be split.
    return centers.distinct().map {
        "nodes center=${subjectId(it)} state=${if (it in def.definedCenters) "defined" else "open"} view=full"
    } + specials.map { "nodes special=$it view=full" }
}

/**
 * Text is shown whole for a channel axis, when there is no phase, or when splitting on blank lines
 * gives anything other than exactly two paragraphs.
 */
@Composable private fun Direction(text: String?, mirror: Boolean, phase: NodePhase?) {
    if (text == null) return
    // A two-paragraph text mutes the half of the road that is not current; otherwise it is shown whole.
    val parts = text.split("\n\n")
    if (mirror || parts.size != 2 || phase == null) { Markup(text); return }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The first half is muted only after the turn (current 2), and the second half only before
        // it (current 0). During the turn, both halves keep the normal colour.
        Markup(parts[0], if (phase.current == 2) Palette.textMuted else Palette.text)
        Markup(parts[1], if (phase.current == 0) Palette.textMuted else Palette.text)
    }
}

@Composable private fun Story(texts: List<String>) {
    if (texts.isEmpty()) {
        Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { texts.forEach { Markup(it) } }
}

/**
 * Collects the Sun and Earth gates on both sides, skipping missing positions. Returns true if any
 * of the four gates of the two roads is among them.
 */
private fun ownSun(chart: Chart, body: NodeRoad, mind: NodeRoad): Boolean {
    val sun = listOf(Planet.SUN, Planet.EARTH).flatMap { p ->
        listOf(Side.DESIGN, Side.PERSONALITY).mapNotNull { s -> chart.positionOf(p, s)?.gate }
    }.toSet()
    return (body.gates + mind.gates).any(sun::contains)
}

/**
 * Gives the type token used in the strategy key; a manifesting generator becomes "mg".
 */
private val HdType.wire get() = when (this) {
    HdType.GENERATOR -> "generator"
    HdType.MANIFESTING_GENERATOR -> "mg"
    HdType.MANIFESTOR -> "manifestor"
    HdType.PROJECTOR -> "projector"
    HdType.REFLECTOR -> "reflector"
}

@Composable private fun RoadFold(
    title: String, tag: String, divider: Boolean = true, content: @Composable () -> Unit,
) {
    // tocHead supplies the open state, toggle and anchor that the header and body share, keyed by
    // tag.
    val fold = tocHead(tag, title)
    if (divider) HorizontalDivider(color = Palette.outline)
    // The chevroned header toggles the fold, and the body below animates in and out with
    // fold.open.
    Chevroned(title, fold.open, fold.toggle, fold.anchor, 16, true, shape = fold.shape)
    AnimatedVisibility(fold.open, modifier = Modifier.tocClip(),
        enter = expandVertically(tween(200)), exit = shrinkVertically(tween(160)),
    ) {
        Column(Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp)) { TocBody(fold, content) }
    }
}
