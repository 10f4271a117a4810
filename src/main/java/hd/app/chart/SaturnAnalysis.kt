/*
 * Renders the Saturn-return analysis for a cycle. Subscribers see texts looked up in the content
 * map from rememberSubject, each by a composite string key. The keys are built from the natal and
 * cycle profiles, the cycle cross, the node activations, the leading environment variable and the
 * planet activations. Non-subscribers see only a notice. Every text found is passed through
 * SaturnTime.fill before display, and that SaturnTime is computed once per context. Sections
 * always follow a fixed order: summary, stage text, opening, profile article, cross, two roads,
 * environment, people and growth. A missing key either hides its section or shows a "being
 * written" placeholder.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import hd.app.data.ChartView
import hd.app.data.Content
import hd.app.theme.Palette
import hd.engine.Activation
import hd.engine.Planet
import hd.engine.Side

@Composable
fun SaturnAnalysis(context: CycleContext) {
    // When Account.unlocked is false, only the notice is drawn, and the early return skips every
    // content lookup and the SaturnTime computation.
    if (!Account.unlocked) {
        Text(
            text = "Анализ возврата Сатурна — в подписке, по карте, на которую она оформлена.",
            color = Palette.textMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
        return
    }
    // Keyed on context, so SaturnTime is rebuilt only when a different CycleContext arrives, not
    // on every recomposition.
    val time = remember(context) { SaturnTime.of(context) }
    val content = rememberSubject("cycle.saturn")
    val identity = context.natal.profile
    val action = context.cycle.profile
    val natal = "${identity.personality}/${identity.design}"
    val suit = "${action.personality}/${action.design}"

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Возврат ${time.date}, в ${time.ageAtReturn}. " +
                "Ваш профиль $natal, профиль цикла $suit. " +
                "От возврата до оппозиции Урана ${time.toOpposition}.",
            color = Palette.textMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 10.dp),
        )

        // The stage text is picked by time.stage, and nothing is drawn when no text exists for
        // that stage.
        content["cycle.saturn when=${time.stage} view=full"]?.let {
            Column(modifier = Modifier.padding(bottom = 12.dp)) {
                Markup(time.fill(it))
            }
        }

        content["cycle.saturn part=opening view=full"]?.let {
            JupiterArticle("cycle-saturn-opening", "Что это за цикл", time.fill(it))
        }

        // The key pairs both profiles, so natal 4/1 with cycle 6/2 looks up "natal=4-1 suit=6-2".
        // Unlike most neighbouring sections, a missing article shows a placeholder naming both
        // profiles instead of being skipped.
        val article = content["cycle.saturn natal=${identity.personality}-${identity.design} suit=${action.personality}-${action.design} view=full"]
        if (article != null) {
            JupiterArticle("cycle-saturn-article", "Как вы входите в него", time.fill(article))
        } else {
            Text(
                text = "Как у вас идёт этот цикл, из $natal через $suit, сейчас пишется: " +
                    "текст появится здесь.",
                color = Palette.textMuted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        // Only the cycle profile 4/1 keeps its design line in the key ("line=4-1"). Every other
        // profile uses the personality line alone, so 4/6 looks up "line=4".
        val line = if (action.personality == 4 && action.design == 1) "4-1" else "${action.personality}"
        val cross = context.cycle.cross
        content["cycle.saturn line=$line sun=${cross.personalitySun} view=full"]?.let {
            // The cross name is resolved from the cross angle and personality Sun. When it is
            // null, the article is shown without a note.
            val name = Content.cross(ChartView.crossField(cross.angle), cross.personalitySun)
            JupiterArticle(
                "cycle-saturn-cross",
                "На чём вы взрослеете",
                time.fill(it),
                note = name?.let { "Крест этого цикла: $it" },
            )
        }

        // The design road comes before the personality road, and each one omits itself when a node
        // or its text is missing.
        SaturnRoad(context, Side.DESIGN, "Где вы оказываетесь", content, time)
        SaturnRoad(context, Side.PERSONALITY, "На что вы смотрите", content, time)

        SaturnEnvironment(context, content, time)
        SaturnPeople(context, content, time)
        SaturnGrowth(context, content, time)
    }
}

/** Планеты раздела «Развитие»: ключ текста и заголовок. */
private val SATURN_GROWTH = listOf(
    Triple(Planet.PLUTO, "pluto", "Плутон"),
    Triple(Planet.NEPTUNE, "neptune", "Нептун"),
    Triple(Planet.URANUS, "uranus", "Уран"),
    Triple(Planet.SATURN, "saturn", "Сатурн"),
    Triple(Planet.JUPITER, "jupiter", "Юпитер"),
)

/** Планеты раздела «Кто будет рядом»: ключ текста и заголовок. */
private val SATURN_PEOPLE = listOf(
    Triple(Planet.MOON, "moon", "Кто вас двигает"),
    Triple(Planet.MERCURY, "mercury", "Что вы слышите и читаете"),
    Triple(Planet.VENUS, "venus", "Кто меняет вашу меру"),
    Triple(Planet.MARS, "mars", "Кто врывается в вашу жизнь"),
)

@Composable
private fun SaturnEnvironment(
    context: CycleContext,
    content: Map<String, String>,
    time: SaturnTime,
) {
    // Текст выбирают окрас и тон ведущей переменной среды натальной карты.
    val env = context.natal.variables.environment.leading.position
    // Tones up to 3 map to "low" and anything higher to "high", so tone 3 gives "low" and tone 4
    // gives "high".
    val tone = if (env.tone <= 3) "low" else "high"
    // Without a text for this colour and tone, the whole block is skipped, including the section's
    // intro text.
    val text = content["cycle.saturn env=${env.color} tone=$tone view=full"] ?: return
    JupiterBlock("cycle-saturn-environment", "Где вам расти") {
        content["cycle.saturn part=environment view=full"]?.let { Markup(time.fill(it)) }
        Markup(time.fill(text))
    }
}

@Composable
private fun SaturnPeople(
    context: CycleContext,
    content: Map<String, String>,
    time: SaturnTime,
) {
    JupiterBlock("cycle-saturn-people", "Кто будет рядом") {
        content["cycle.saturn part=people view=full"]?.let { Markup(time.fill(it)) }
        // Each planet's heading and intro are drawn even when it has no activations in the cycle.
        SATURN_PEOPLE.forEach { (planet, key, title) ->
            // Ворота планеты в дизайне и в личности, без повторов.
            val gates = listOf(Side.DESIGN, Side.PERSONALITY)
                .mapNotNull { side ->
                    context.cycle.activations
                        .firstOrNull { it.planet == planet && it.side == side }?.gate
                }
                .distinct()
            Text(title, color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 10.dp))
            content["cycle.saturn part=people planet=$key view=full"]?.let {
                Markup(time.fill(it))
            }
            // Each gate without a text gets its own placeholder, so a gap never removes the
            // planet's section.
            gates.forEach { gate ->
                val body = content["cycle.saturn gate=$gate planet=$key view=full"]
                if (body != null) Markup(time.fill(body))
                else Text("Ворота $gate — текст пишется.",
                    color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}

@Composable
private fun SaturnGrowth(
    context: CycleContext,
    content: Map<String, String>,
    time: SaturnTime,
) {
    JupiterBlock("cycle-saturn-growth", "Развитие") {
        SATURN_GROWTH.forEach { (planet, key, title) ->
            // У Сатурна берём только дизайн; повторы пары (ворота, строка) отбрасываем.
            val sides = if (planet == Planet.SATURN) listOf(Side.DESIGN)
                else listOf(Side.DESIGN, Side.PERSONALITY)
            // Deduplicating on the gate–line pair means 41.3 on both sides shows once, while 41.3
            // and 41.5 show twice.
            val activations = sides.mapNotNull { side ->
                context.cycle.activations.firstOrNull { it.planet == planet && it.side == side }
            }.distinctBy { it.gate to it.line }
            Text(title, color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 10.dp))
            content["cycle.saturn part=growth planet=$key view=full"]?.let {
                Markup(time.fill(it))
            }
            activations.forEach { a ->
                val body = content["cycle.saturn gate=${a.gate} line=${a.line} planet=$key view=full"]
                if (body != null) Markup(time.fill(body))
                else Text("${a.gate}.${a.line} — текст пишется.",
                    color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}

@Composable
private fun SaturnRoad(
    context: CycleContext,
    side: Side,
    title: String,
    content: Map<String, String>,
    time: SaturnTime,
) {
    // The road needs both nodes on the same side; if either node is absent, nothing renders for
    // that side.
    val north = activationAt(context, side, Planet.NORTH_NODE) ?: return
    val south = activationAt(context, side, Planet.SOUTH_NODE) ?: return
    val sideKey = if (side == Side.DESIGN) "design" else "personality"
    // The text is chosen only by the north node's line and gate. The south node appears only in
    // the note, e.g. "Дорога 13.2 → 7.2".
    val text = content["cycle.saturn line=${north.line} north=${north.gate} side=$sideKey view=full"]
        ?: return
    JupiterArticle(
        key = "cycle-saturn-road-$sideKey",
        fallback = title,
        text = time.fill(text),
        note = "Дорога ${south.gate}.${south.line} → ${north.gate}.${north.line}, " +
            "акцент смещается примерно в ${time.middleYear} году.",
    )
}

/**
 * The first matching activation wins, so any later one with the same planet and side is ignored,
 * and null is returned when none matches.
 */
private fun activationAt(ctx: CycleContext, side: Side, planet: Planet): Activation? =
    ctx.cycle.activations.firstOrNull { it.planet == planet && it.side == side }
