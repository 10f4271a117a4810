/*
 * Builds the Uranus-opposition reading for a cycle context. A locked account sees only a notice;
 * otherwise each section looks up its text in a catalog under a key built from the natal chart,
 * the cycle chart or the first Saturn-return chart. Keys combine the stage, profile lines, node
 * gates and lines, perspective colour and tone, type and authority. A section whose key is missing
 * is skipped, except the role section, which shows a placeholder. Every found text passes through
 * time.fill before it is rendered as an article.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.Content
import hd.app.data.Engine
import hd.app.data.LifeCycles
import hd.app.theme.Palette
import hd.engine.Activation
import hd.engine.Chart
import hd.engine.CycleKind
import hd.engine.HdType
import hd.engine.Julian
import hd.engine.Planet
import hd.engine.Side

@Composable
fun UranusAnalysis(ctx: CycleContext) {
    // Returns before any chart work or catalog lookup, so a locked account never triggers the
    // Saturn-return computation.
    if (!Account.unlocked) {
        Text(
            "Анализ оппозиции Урана — в подписке, по карте, на которую она оформлена.",
            fontSize = 13.sp,
            color = Palette.textMuted,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
        return
    }
    // Both values are remembered with ctx as the key, so they are recomputed only when the context
    // changes; saturnChart may be null.
    val time = remember(ctx) { UranusTime.of(ctx) }
    val saturnChart = remember(ctx) { saturnChart(ctx.natal) }
    val catalog = rememberSubject("cycle.uranus")
    val natalProfile = ctx.natal.profile
    val cycleProfile = ctx.cycle.profile
    // The suit joins the cycle profile with a hyphen to match catalog keys, so personality 3 and
    // design 5 give "3-5".
    val suit = "${cycleProfile.personality}-${cycleProfile.design}"
    // The Saturn clause is added only when a Saturn-return chart with a profile exists; otherwise
    // it contributes an empty string.
    val natalNow = "Оппозиция ${time.date}, в ${time.age}. Ваш профиль ${natalProfile.personality}/${natalProfile.design}" +
        (saturnChart?.profile?.let { ", в Сатурне ${it.personality}/${it.design}" } ?: "") +
        ", теперь ${cycleProfile.personality}/${cycleProfile.design}. До возврата Хирона ${time.toChiron}."
    Column {
        Text(
            natalNow,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = Palette.textMuted,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        // The intro variant is chosen by time.stage; if no entry exists for that stage, no intro
        // is shown.
        catalog["cycle.uranus when=${time.stage} view=full"]?.let { intro ->
            Column(modifier = Modifier.padding(bottom = 12.dp)) {
                Markup(time.fill(intro))
            }
        }
        catalog["cycle.uranus part=opening view=full"]?.let { opening ->
            JupiterArticle("cycle-uranus-opening", "Что это за цикл", time.fill(opening), true)
        }
        UranusBirthRoad(
            ctx.natal,
            Side.DESIGN,
            "Где проходит ваша вторая половина",
            catalog,
            time,
        )
        UranusBirthRoad(
            ctx.natal,
            Side.PERSONALITY,
            "Как вы теперь смотрите",
            catalog,
            time,
        )
        // The role text is keyed by the natal profile plus the cycle suit. sameRole is keyed by
        // the Saturn profile and is null when there is no Saturn chart or no matching entry.
        val role = catalog["cycle.uranus natal=${natalProfile.personality}-${natalProfile.design} suit=$suit view=full"]
        val sameRole = saturnChart?.profile?.let {
            catalog["cycle.uranus from=${it.personality}-${it.design} suit=$suit view=full"]
        }
        if (role != null) {
            JupiterArticle(
                "cycle-uranus-article",
                "Как вы узнаёте себя",
                time.fill(withRole(role, sameRole)),
            )
        } else {
            Text(
                "Как вы узнаёте себя через роль " +
                    "${cycleProfile.personality}/${cycleProfile.design}, сейчас пишется: " +
                    "текст появится здесь.",
                fontSize = 13.sp,
                color = Palette.textMuted,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        val line = cycleProfile.personality
        val x = ctx.cycle.cross
        // The line key is "4-1" only for a 4/1 cycle profile; any other profile uses the
        // personality line alone, so 4/6 gives "4".
        catalog["cycle.uranus line=${if (line == 4 && cycleProfile.design == 1) "4-1" else line} sun=${x.personalitySun} view=full"]?.let { lineText ->
            JupiterArticle(
                "cycle-uranus-cross",
                "Что собирает всё прожитое",
                time.fill(lineText),
                note = Content.cross(ChartView.crossField(x.angle), x.personalitySun)
                    ?.let { "Крест этого цикла: $it" },
            )
        }
        UranusRoad(ctx.cycle, Side.DESIGN, "Кто и что вас окружает", catalog, time)
        UranusRoad(ctx.cycle, Side.PERSONALITY, "Что вы начинаете замечать", catalog, time)
        val viewing = ctx.natal.variables.perspective.leading.position
        // A tone above 3 selects the "high" text, so tone 4 gives "high" and tone 3 gives "low".
        val optimist = viewing.tone > 3
        catalog["cycle.uranus perspective=${viewing.color} tone=${if (optimist) "high" else "low"} view=full"]?.let { view ->
            JupiterArticle(
                "cycle-uranus-view",
                "Чем вы на всё это смотрите",
                time.fill(view),
            )
        }
        // Manifesting generators are keyed as "manifesting"; every other type uses its lowercased
        // enum name.
        val type = if (ctx.natal.type == HdType.MANIFESTING_GENERATOR) "manifesting" else ctx.natal.type.name.lowercase()
        val authority = ctx.natal.authority.name.lowercase()
        catalog["cycle.uranus authority=$authority type=$type view=full"]?.let { how ->
            JupiterArticle(
                "cycle-uranus-check",
                "Как проверить, что это вы",
                time.fill(how),
            )
        }
        catalog["cycle.uranus part=closing view=full"]?.let { outcome ->
            JupiterArticle("cycle-uranus-closing", "Куда это ведёт", time.fill(outcome))
        }
    }
}

// Places the role text right after the article's "## " heading line.
private fun withRole(article: String, role: String?): String {
    // The role goes in only when the first line starts with "## ". For example, "## Title\nBody"
    // with role "R" becomes "## Title\n\nR\n\nBody". Without a role or heading, the article is
    // returned unchanged.
    val head = article.substringBefore('\n')
    if (role == null || !head.startsWith("## ")) return article
    return "$head\n\n$role\n\n${article.substringAfter('\n').trim()}"
}

/**
 * runCatching turns any failure from LifeCycles.rare into null. Only the first Saturn return is
 * used, and its Julian day is converted to an instant to build the chart.
 */
private fun saturnChart(natal: Chart): Chart? =
    runCatching { LifeCycles.rare(natal, CycleKind.SATURN_RETURN).firstOrNull() }
        .getOrNull()
        ?.let { Engine.chart(Julian.toInstant(it.jd)) }

@Composable
private fun UranusBirthRoad(natal: Chart, side: Side, subjectTitle: String, catalog: Map<String, String>, time: UranusTime) {
    // Both the north and the south node are needed on this side; if either is absent, the section
    // is skipped.
    val node = natal.birthActivation(side, Planet.NORTH_NODE) ?: return
    val tail = natal.birthActivation(side, Planet.SOUTH_NODE) ?: return
    val slot = if (side == Side.DESIGN) "design" else "personality"
    // The birth text is keyed by the north node's gate and line, while the note shows the road
    // from the south node to the north node.
    val text = catalog["cycle.uranus born=${node.gate} line=${node.line} side=$slot view=full"] ?: return
    JupiterArticle(
        "cycle-uranus-birth-$slot",
        subjectTitle,
        time.fill(text),
        note = "Ваша дорога ${tail.gate}.${tail.line} → ${node.gate}.${node.line}.",
    )
}

/**
 * Takes the first activation matching both planet and side; null when the chart has none.
 */
private fun Chart.birthActivation(side: Side, planet: Planet): Activation? =
    activations.firstOrNull { it.planet == planet && it.side == side }

@Composable
private fun UranusRoad(chart: Chart, side: Side, subjectTitle: String, catalog: Map<String, String>, time: UranusTime) {
    val node = chart.activation(side, Planet.NORTH_NODE) ?: return
    val tail = chart.activation(side, Planet.SOUTH_NODE) ?: return
    val slot = if (side == Side.DESIGN) "design" else "personality"
    // The cycle key puts line before north, unlike the born= key in UranusBirthRoad, and it is
    // built from the cycle chart's nodes.
    val text = catalog["cycle.uranus line=${node.line} north=${node.gate} side=$slot view=full"] ?: return
    JupiterArticle(
        "cycle-uranus-road-$slot",
        subjectTitle,
        time.fill(text),
        note = "Дорога цикла ${tail.gate}.${tail.line} → ${node.gate}.${node.line}.",
    )
}

/**
 * Matches by planet and side and returns the first hit, or null if none matches.
 */
private fun Chart.activation(side: Side, planet: Planet): Activation? =
    activations.firstOrNull { it.planet == planet && it.side == side }
